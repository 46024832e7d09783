package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

/**
 * Stand-in for CameraX's SurfaceRequest (CameraX is not served here): a bound preview asking its
 * surface provider to show the camera's picture. The stand-in hands over the picture itself, the
 * frame image, instead of asking for a surface to draw into.
 */
public final class SurfaceRequest {
    private final Size resolution;
    private final Bitmap frame;

    SurfaceRequest(Size resolution, Bitmap frame) {
        this.resolution = resolution;
        this.frame = frame;
    }

    /** The size of the picture. */
    public Size getResolution() {
        return resolution;
    }

    /** The stand-in's picture, or null when the camera sees nothing. */
    public Bitmap getFrame() {
        return frame;
    }
}
