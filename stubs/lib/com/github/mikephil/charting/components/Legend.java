package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's Legend (the library is not served here). The stand-in chart
 * draws no legend; it keeps only whether one is wanted.
 */
public class Legend extends ComponentBase {
}
