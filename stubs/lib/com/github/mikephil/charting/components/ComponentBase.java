package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's ComponentBase (the library is not served here): what the
 * legend and the axes share, whether they are drawn and their text size.
 */
public abstract class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The size of the component's texts, in dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
