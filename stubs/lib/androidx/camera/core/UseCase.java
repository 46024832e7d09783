package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

/**
 * Stand-in for CameraX's UseCase (CameraX is not served here): something a camera is bound to
 * do. The two hooks are the stand-in's own: the camera provider calls them on the main thread.
 */
public abstract class UseCase {

    UseCase() {
    }

    /** Called when the use case is bound to the camera for the owner's lifecycle. */
    public abstract void onBound(LifecycleOwner owner);

    /** Called when the use case is unbound. */
    public abstract void onUnbound();
}
