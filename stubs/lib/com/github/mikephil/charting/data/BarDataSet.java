package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Stand-in for the chart library's BarDataSet (the library is not served here): the entries of
 * one series of bars.
 */
public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
