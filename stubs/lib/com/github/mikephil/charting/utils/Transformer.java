package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Stand-in for the chart library's Transformer (the library is not served here): maps values and
 * x indexes of a horizontal bar chart to view pixels. Values run from the content's left edge
 * to a given right edge; x indexes are rows of equal height from the top.
 */
public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private float minValue;
    private float maxValue = 1f;
    private float valueRight;
    private int rowCount = 1;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /**
     * Sets the value range, drawn from the content's left edge to {@code right}, and the number
     * of rows.
     */
    public void prepare(float minValue, float maxValue, float right, int rowCount) {
        this.minValue = minValue;
        this.maxValue = maxValue > minValue ? maxValue : minValue + 1f;
        this.valueRight = right;
        this.rowCount = Math.max(1, rowCount);
    }

    /** The x pixel of a value. */
    public float getPixelForValue(float value) {
        float left = viewPortHandler.getContentRect().left;
        return left + (value - minValue) / (maxValue - minValue) * (valueRight - left);
    }

    /** The height of one row, in pixels. */
    public float getRowHeight() {
        return viewPortHandler.getContentRect().height() / rowCount;
    }

    /** The top pixel of the row of an x index. */
    public float getRowTop(int xIndex) {
        RectF content = viewPortHandler.getContentRect();
        return content.top + xIndex * getRowHeight();
    }
}
