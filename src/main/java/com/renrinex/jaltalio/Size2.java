package com.renrinex.jaltalio;

/**
 * A pair of ints. For a rank pick, width is the choice index and height the 0-based rank.
 */
class Size2 {
    public final int width;
    public final int height;

    Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
