package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Stand-in for the chart library's ColorTemplate (the library is not served here): ready-made
 * palettes for data sets. The colours are this stand-in's own.
 */
public class ColorTemplate {

    /** Warm, bright colours. */
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(230, 92, 110), Color.rgb(250, 164, 60), Color.rgb(245, 214, 70),
            Color.rgb(120, 200, 110), Color.rgb(70, 170, 220)
    };

    /** Strong, saturated colours. */
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(190, 40, 60), Color.rgb(240, 120, 20), Color.rgb(40, 150, 80),
            Color.rgb(30, 100, 190), Color.rgb(130, 60, 170)
    };
}
