package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Part of the CameraX stand-in (CameraX is not served here): what the camera sees is the image
 * file named by the system property {@value #PROPERTY}. Without the property, or with a file
 * that cannot be read or decoded, the camera sees nothing and gives no frames.
 */
final class FrameSource {
    static final String PROPERTY = "camera.stub.frame";
    private static final String TAG = "CameraStandIn";

    private FrameSource() {
    }

    /** Decodes the frame image, or returns null if there is none. */
    static Bitmap decode() {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.isEmpty()) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Log.w(TAG, "Cannot read the frame image " + path, e);
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            Log.w(TAG, "Cannot decode the frame image " + path);
        }
        return bitmap;
    }
}
