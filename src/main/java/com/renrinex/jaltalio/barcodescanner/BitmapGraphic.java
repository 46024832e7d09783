package com.renrinex.jaltalio.barcodescanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** Graphic instance for rendering a Bitmap in an associated {@link GraphicOverlay}. */
public class BitmapGraphic extends GraphicOverlay.Graphic {

  private final Bitmap bitmap;

  public BitmapGraphic(
          GraphicOverlay overlay,
          Bitmap bitmap) {
    super(overlay);

    this.bitmap = bitmap;
  }

  @Override
  public void draw(Canvas canvas) {
    // Drawn through the overlay's transformation matrix, so the bitmap follows the overlay's
    // scaling.
    canvas.drawBitmap(this.bitmap, getTransformationMatrix(), null);
  }
}
