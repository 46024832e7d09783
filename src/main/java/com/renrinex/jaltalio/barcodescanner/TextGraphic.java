/*
 * Holds a start and end timestamp, an integer value and a white paint with a text size of 60
 * pixels for a graphic on the overlay, and calls postInvalidate at the end of construction.
 */
package com.renrinex.jaltalio.barcodescanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class TextGraphic extends GraphicOverlay.Graphic {

    private final long timestampStart;
    private final long timestampEnd;
    private final Integer value;
    private final GraphicOverlay overlay;

    private final Paint paint;

    public TextGraphic(GraphicOverlay overlay,
                long timestampStart,
                long timestampEnd,
                Integer value) {
        super(overlay);
        this.overlay = overlay;
        this.timestampStart = timestampStart;
        this.timestampEnd = timestampEnd;
        this.value = value;

        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
        // Paint text size is given in pixels, so it doesn't scale with screen density.
        this.paint.setTextSize(60.0f);

        this.postInvalidate();
    }

    @Override
    public synchronized void draw(Canvas canvas) {
    }
}
