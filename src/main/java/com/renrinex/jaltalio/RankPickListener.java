package com.renrinex.jaltalio;

/**
 * Listener for the rank picker that ChoiceButtonsBuilder opens on a ranking row.
 */
interface RankPickListener {
    /**
     * Moves the choice at index move.width to the 0-based rank slot move.height.
     */
    void onRankPicked(Size2 move);

    /**
     * Whether this rank label was picked before.
     */
    boolean wasPicked(String label);

    /**
     * Remembers this rank label as picked.
     */
    void markPicked(String label);
}
