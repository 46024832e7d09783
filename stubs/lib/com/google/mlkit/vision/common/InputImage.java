package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/**
 * Stand-in for ML Kit's InputImage (ML Kit is not served here): an image for a detector, with the
 * clockwise rotation that turns it upright. Only bitmaps are taken.
 */
public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    /** An image of the bitmap; the rotation is 0, 90, 180 or 270. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) {
            throw new IllegalArgumentException("No bitmap");
        }
        if (rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("Rotation must be a multiple of 90: " + rotationDegrees);
        }
        return new InputImage(bitmap, (rotationDegrees % 360 + 360) % 360);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** The stand-in's pixels: the bitmap as given, not yet rotated. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
