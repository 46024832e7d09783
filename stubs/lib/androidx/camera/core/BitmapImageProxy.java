package androidx.camera.core;

import android.graphics.Bitmap;

/**
 * Part of the CameraX stand-in (CameraX is not served here): a frame made from a bitmap, upright,
 * that tells its waiter when it is closed.
 */
final class BitmapImageProxy implements ImageProxy {
    private final Bitmap bitmap;
    private boolean closed;

    BitmapImageProxy(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public ImageInfo getImageInfo() {
        return new ImageInfo() {
            @Override
            public int getRotationDegrees() {
                return 0;
            }
        };
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public Bitmap toBitmap() {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** Waits until the frame is closed, or the waiting thread is interrupted. */
    synchronized void awaitClose() throws InterruptedException {
        while (!closed) {
            wait();
        }
    }
}
