package com.renrinex.jaltalio;

/**
 * Listener for the rank picker that ChoiceButtonsBuilder opens on a ranking row.
 */
interface ConsentCallback {
    /**
     * Moves the choice at index move.choiceIndex to the 0-based rank slot move.rank.
     */
    void onSizeChanged(RankMove move);

    /**
     * Whether this rank label was picked before.
     */
    boolean isSupported(String label);

    /**
     * Remembers this rank label as picked.
     */
    void onError(String label);
}
