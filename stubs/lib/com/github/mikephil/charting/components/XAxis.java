package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for the chart library's XAxis (the library is not served here), the label axis: one
 * label per bar, drawn by the chart's x axis renderer.
 */
public class XAxis extends ComponentBase {
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private XAxisPosition position = XAxisPosition.TOP;
    private final XAxisValueFormatter valueFormatter = new XAxisValueFormatter() {
        @Override
        public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
            return original;
        }
    };

    /** Where the labels are drawn. */
    public enum XAxisPosition {
        TOP, BOTTOM, BOTTOM_INSIDE
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** The formatter of the labels; the stand-in's writes each label as it is. */
    public XAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
