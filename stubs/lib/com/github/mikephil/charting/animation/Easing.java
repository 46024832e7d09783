package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/**
 * Stand-in for the chart library's easing options (the library is not served here). Each option
 * is the time curve of a chart animation.
 */
public class Easing {

    /** Easing curves that a chart animation can follow. */
    public enum EasingOption implements TimeInterpolator {
        /** Starts slowly and speeds up: the square of the elapsed fraction. */
        EaseInQuad {
            @Override
            public float getInterpolation(float input) {
                return input * input;
            }
        }
    }
}
