package camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Size;

import androidx.camera.core.CameraSelector;

/**
 * Target camera resolutions for the barcode scanner. The back lens asks for full HD, in the
 * screen's orientation, because the PDF417 code of a driver licence is dense and the default
 * analysis size is too coarse to read it; the front lens keeps the camera's default.
 */
public final class CameraSizes {

    private CameraSizes() {
    }

    /**
     * Returns the target resolution for the lens, portrait (1080x1920) or landscape (1920x1080)
     * like the screen, or null to keep the camera's default.
     */
    public static Size resolveSize(Context context, int lensFacing) {
        if (lensFacing != CameraSelector.LENS_FACING_BACK) {
            return null;
        }
        boolean portrait = context.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
        return portrait ? new Size(1080, 1920) : new Size(1920, 1080);
    }
}
