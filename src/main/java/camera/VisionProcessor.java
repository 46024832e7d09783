package camera;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;
import com.renrinex.jaltalio.barcodescanner.GraphicOverlay;

/**
 * Something that analyses camera frames and draws its findings on an overlay.
 */
public interface VisionProcessor {

    /** Analyses the frame and closes it when done. */
    void process(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    /** Stops the processor; frames after this are closed unanalysed. */
    void stop();
}
