package eightbitlab.com.blurview;

import android.graphics.Bitmap;

/**
 * Stand-in for the blur view library's BlurAlgorithm (the library is not served here): a way of
 * blurring a bitmap.
 */
public interface BlurAlgorithm {

    /** Blurs the bitmap with the given radius and returns the result. */
    Bitmap blur(Bitmap bitmap, float blurRadius);

    /** Frees what the algorithm holds. */
    void destroy();
}
