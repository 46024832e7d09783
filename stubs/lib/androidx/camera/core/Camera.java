package androidx.camera.core;

/**
 * Stand-in for CameraX's Camera (CameraX is not served here): the camera that use cases were
 * bound to. The stand-in's has no controls.
 */
public interface Camera {
}
