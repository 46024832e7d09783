package com.renrinex.jaltalio.barcodescanner;

import camera.VisionProcessor;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Executor;

/**
 * Base of the frame processors: turns each camera frame into an InputImage of its pixels and
 * rotation, hands it to the subclass's detector, and passes the detector's results (or failure)
 * to the subclass on the main thread, with the overlay cleared first and redrawn after. A frame is
 * closed once its detection is done, so the camera sends the next one only then. After stop,
 * frames are closed unanalysed and results still under way are dropped.
 */
public abstract class FrameProcessorBase implements VisionProcessor {
    private final Executor mainExecutor;
    private volatile boolean stopped;

    protected FrameProcessorBase(Context context) {
        this.mainExecutor = ContextCompat.getMainExecutor(context);
    }

    /** Starts the detector on the image; the task gives the results. */
    protected abstract Task<?> detectInImage(InputImage image);

    /** Called on the main thread with the detector's results for a frame. */
    protected abstract void onSuccess(Object results, GraphicOverlay graphicOverlay);

    /** Called on the main thread when the detector failed on a frame. */
    protected abstract void onFailure(Exception e);

    /**
     * Starts detection on the frame. Throws if the frame has no pixels; the frame is closed
     * then too.
     */
    @Override
    public void process(final ImageProxy image, final GraphicOverlay graphicOverlay)
            throws MlKitException {
        if (stopped) {
            image.close();
            return;
        }
        Bitmap bitmap = image.toBitmap();
        if (bitmap == null) {
            image.close();
            throw new MlKitException("The camera frame has no pixels",
                    MlKitException.INVALID_ARGUMENT);
        }
        InputImage inputImage =
                InputImage.fromBitmap(bitmap, image.getImageInfo().getRotationDegrees());
        detectInImage(inputImage)
                .addOnSuccessListener(mainExecutor, results -> {
                    if (!stopped) {
                        graphicOverlay.clear();
                        onSuccess(results, graphicOverlay);
                        graphicOverlay.postInvalidate();
                    }
                })
                .addOnFailureListener(mainExecutor, e -> {
                    if (!stopped) {
                        onFailure(e);
                    }
                })
                .addOnCompleteListener(mainExecutor, task -> image.close());
    }

    @Override
    public void stop() {
        stopped = true;
    }
}
