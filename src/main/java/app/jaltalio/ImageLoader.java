package app.jaltalio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import java.io.InputStream;

import app.image.BitmapSizing;

/**
 * Decodes the camera capture (its file path, or else its content uri) scaled to fit inside the
 * requested width and height. A size of 0 or less keeps the capture's own size. Returns null when
 * the image cannot be read.
 */
public abstract class ImageLoader {

    public static Bitmap loadBitmap(Context context, Uri uri, int reqWidth, int reqHeight, String filePath) {
        return decodeScaled(context, uri, reqWidth, reqHeight, filePath);
    }

    public static Bitmap decodeScaled(Context context, Uri uri, int reqWidth, int reqHeight, String filePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, uri, filePath, options);
            ImageSize target = new ImageSize(reqWidth, reqHeight);
            boolean scale = reqWidth > 0 && reqHeight > 0;
            if (scale) {
                options.inSampleSize = BitmapSizing.calculateInSampleSize(new ImageSize(options.outWidth, options.outHeight), target, ViewScaleType.FIT_INSIDE, false);
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(context, uri, filePath, options);
            if (bitmap == null || !scale) {
                return bitmap;
            }
            // The decoder only subsamples by powers of two, so the rest of the shrink is done here.
            float factor = BitmapSizing.computeScale(new ImageSize(bitmap.getWidth(), bitmap.getHeight()), target, ViewScaleType.FIT_INSIDE, false);
            if (factor < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor), true);
            }
            return bitmap;
        } catch (Exception e) {
            JaltalioLog.log("ImageLoader", "could not decode image: " + e.getMessage());
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, String filePath, BitmapFactory.Options options) throws Exception {
        if (filePath != null) {
            return BitmapFactory.decodeFile(filePath, options);
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
