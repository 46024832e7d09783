package androidx.camera.core;

import android.graphics.Bitmap;

/**
 * Stand-in for CameraX's ImageProxy (CameraX is not served here): one camera frame handed to an
 * analyzer, which must close it; the next frame comes only after that.
 */
public interface ImageProxy {

    ImageInfo getImageInfo();

    int getWidth();

    int getHeight();

    /** The frame's pixels as a new ARGB bitmap. */
    Bitmap toBitmap();

    /** Gives the frame back to the camera. */
    void close();
}
