package androidx.camera.core;

/**
 * Stand-in for CameraX's ImageInfo (CameraX is not served here): what is known about a frame.
 */
public interface ImageInfo {

    /** The clockwise rotation, in degrees, that turns the frame upright. */
    int getRotationDegrees();
}
