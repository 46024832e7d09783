package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.lifecycle.LifecycleOwner;

/**
 * Stand-in for CameraX's Preview (CameraX is not served here): the use case that shows what the
 * camera sees. Once it is bound and has a surface provider, the provider gets a request with the
 * frame image (see the analysis use case), on the thread that bound it or set the provider.
 */
public final class Preview extends UseCase {
    private final Size targetResolution;
    private SurfaceProvider surfaceProvider;
    private boolean bound;

    private Preview(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    /** Shows the pictures of a preview. */
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        if (bound) {
            requestSurface();
        }
    }

    @Override
    public void onBound(LifecycleOwner owner) {
        bound = true;
        requestSurface();
    }

    @Override
    public void onUnbound() {
        bound = false;
    }

    private void requestSurface() {
        if (surfaceProvider == null) {
            return;
        }
        Bitmap frame = FrameSource.decode();
        Size resolution = frame != null
                ? new Size(frame.getWidth(), frame.getHeight()) : targetResolution;
        surfaceProvider.onSurfaceRequested(new SurfaceRequest(resolution, frame));
    }

    /** Builds a preview. */
    public static final class Builder {
        private Size targetResolution = new Size(640, 480);

        /** Kept for the request when there is no frame image; frames keep the image's size. */
        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public Preview build() {
            return new Preview(targetResolution);
        }
    }
}
