package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Stand-in for the chart library's ViewPortHandler (the library is not served here): the part of
 * the chart view that the bars are drawn in.
 */
public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    /** Sets the content area, in view pixels. */
    public void setContentRect(float left, float top, float right, float bottom) {
        contentRect.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return contentRect;
    }
}
