package com.renrinex.jaltalio;

/**
 * A rank pick: the choice at choiceIndex goes to the 0-based rank slot rank.
 */
class RankMove {
    public final int choiceIndex;
    public final int rank;

    RankMove(int choiceIndex, int rank) {
        this.choiceIndex = choiceIndex;
        this.rank = rank;
    }
}
