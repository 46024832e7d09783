package com.github.mikephil.charting.data;

/**
 * Stand-in for the chart library's Entry (the library is not served here): one value at one
 * x index, the index of its label in the chart data's x values.
 */
public class Entry {
    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    /** The value, which sets the length of the entry's bar. */
    public float getVal() {
        return val;
    }

    /** The index of the entry's label among the chart data's x values. */
    public int getXIndex() {
        return xIndex;
    }
}
