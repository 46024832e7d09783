package com.github.mikephil.charting.data;

/**
 * Stand-in for the chart library's BarEntry (the library is not served here): the value of one
 * bar at one x index.
 */
public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
