package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's YAxis (the library is not served here), the value axis. The
 * stand-in chart draws no value axis labels; it keeps only whether they are wanted.
 */
public class YAxis extends ComponentBase {

    /** The side of the chart a value axis belongs to. */
    public enum AxisDependency {
        LEFT, RIGHT
    }
}
