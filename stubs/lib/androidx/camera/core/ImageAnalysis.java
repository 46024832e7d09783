package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's ImageAnalysis (CameraX is not served here): the use case that hands
 * camera frames to an analyzer. While it is bound and has an analyzer, a daemon thread decodes
 * the frame image named by the system property {@code camera.stub.frame} and, as long as the
 * owner's lifecycle is at least STARTED, hands one frame of it at a time to the analyzer on the
 * analyzer's executor; the next frame follows 100 ms after the analyzer closed the previous one.
 * Unbinding, a new analyzer or the owner's destruction stops the thread; a frame still waiting
 * on the executor then is closed without analysis. Without the property, no frame comes.
 */
public final class ImageAnalysis extends UseCase {
    private static final long FRAME_PAUSE_MILLIS = 100;

    private final Size targetResolution;
    private Executor executor;
    private Analyzer analyzer;
    private LifecycleOwner owner;
    private FrameLoop frameLoop;

    private ImageAnalysis(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    /** Looks at camera frames. */
    public interface Analyzer {
        /** Analyses one frame and closes it once done. */
        void analyze(ImageProxy image);
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
        restartFrames();
    }

    @Override
    public synchronized void onBound(LifecycleOwner owner) {
        this.owner = owner;
        restartFrames();
    }

    @Override
    public synchronized void onUnbound() {
        this.owner = null;
        restartFrames();
    }

    private void restartFrames() {
        if (frameLoop != null) {
            frameLoop.stop();
            frameLoop = null;
        }
        if (owner != null && analyzer != null) {
            frameLoop = new FrameLoop(owner, executor, analyzer);
            frameLoop.start();
        }
    }

    /** Builds an image analysis use case. */
    public static final class Builder {
        private Size targetResolution = new Size(640, 480);

        /** Kept only: frames keep the size of the frame image. */
        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution);
        }
    }

    /** The thread that hands the frames of one binding to one analyzer. */
    private static final class FrameLoop implements Runnable {
        private final LifecycleOwner owner;
        private final Executor executor;
        private final Analyzer analyzer;
        private final Thread thread;
        private volatile boolean stopped;

        FrameLoop(LifecycleOwner owner, Executor executor, Analyzer analyzer) {
            this.owner = owner;
            this.executor = executor;
            this.analyzer = analyzer;
            this.thread = new Thread(this, "CameraStandInFrames");
            this.thread.setDaemon(true);
        }

        void start() {
            thread.start();
        }

        void stop() {
            stopped = true;
            thread.interrupt();
        }

        @Override
        public void run() {
            Bitmap frame = FrameSource.decode();
            if (frame == null) {
                return;
            }
            try {
                while (!stopped) {
                    if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        final BitmapImageProxy image = new BitmapImageProxy(frame);
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (stopped) {
                                    image.close();
                                } else {
                                    analyzer.analyze(image);
                                }
                            }
                        });
                        image.awaitClose();
                    }
                    Thread.sleep(FRAME_PAUSE_MILLIS);
                }
            } catch (InterruptedException e) {
                // Stopped.
            }
        }
    }
}
