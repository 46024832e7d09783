package com.renrinex.jaltalio;

/**
 * Listener for the rank picker that ChoiceButtonsBuilder opens on a ranking row.
 */
interface RankPickListener {
    /**
     * Moves the choice at index move.choiceIndex to the 0-based rank slot move.rank.
     */
    void onRankPicked(RankMove move);

    /**
     * Whether this rank label was picked before.
     */
    boolean wasPicked(String label);

    /**
     * Remembers this rank label as picked.
     */
    void markPicked(String label);
}
