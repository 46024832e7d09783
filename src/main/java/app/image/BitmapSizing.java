package app.image;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Abstract class responsible for sizing bitmaps
 * based on image boundaries, crop or fit/inside modes. Also handles resizing by 2X.
 */
public abstract class BitmapSizing {
    /**
     * Texture limit shared by fitSampleSize and computeSampleSizeForMax, set once when the class
     * loads.
     */
    private static ImageSize maxTextureSize;

    static {
        final int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        // The array starts at 0, so if the query writes nothing the limit is still 2048; a
        // reported 1024 also becomes 2048, and the limit is square.
        final int max = Math.max(maxSize[0], 2048);
        maxTextureSize = new ImageSize(max, max);
    }

    /**
     * @param from             current size in pixels
     * @param to               target size in pixels
     * @param mode             size expansion mode, crop or fit inside
     * @param use2XOnly        modifies the sample size by 2X
     * @return the calculated 2X scale or scale for resizing the from to fit to
     */
    public static int calculateInSampleSize(ImageSize from, ImageSize to, ViewScaleType mode, boolean use2XOnly) {
        // Returns at least 1. Example for 4000x3000 into 1000x1000: FIT_INSIDE gives 2 with
        // use2XOnly and 4 without; CROP gives 2 and 3. Modes other than FIT_INSIDE and CROP keep
        // 1.
        int sampleSize = 1;
        int w = from.getWidth();
        int h = from.getHeight();
        int reqWidth = to.getWidth();
        int reqHeight = to.getHeight();
        switch (mode) {
            case FIT_INSIDE:
                if (use2XOnly) {
                    // Half of the source width and height
                    int halfWidth = w / 2;
                    int halfHeight = h / 2;
                    // Double the sample size until both halved dimensions fit within
                    // the requested width and height.
                    while ((halfWidth / sampleSize) > reqWidth
                            || (halfHeight / sampleSize) > reqHeight
                            ) {
                        sampleSize *= 2;
                    }
                } else {
                    // Integer division, so reqWidth and reqHeight must be non-zero here.
                    sampleSize = Math.max(w / reqWidth, h / reqHeight);
                }
                break;
            case CROP:
                if (use2XOnly) {
                    // Half of the source width and height
                    int halfWidth = w / 2;
                    int halfHeight = h / 2;
                    // Double the sample size until either halved dimension fits within
                    // the requested width or height.
                    while ((halfWidth / sampleSize) > reqWidth
                            && (halfHeight / sampleSize) > reqHeight
                            ) {
                        sampleSize *= 2;
                    }
                } else {
                    sampleSize = Math.min(w / reqWidth, h / reqHeight);
                }
        }
        // Integer division gives 0 when the target is larger than the source, e.g. 500/1000; this
        // clamp must run before fitSampleSize, which divides by the sample size.
        sampleSize = sampleSize < 1 ? 1 : sampleSize;
        // May raise the value further so the sampled image fits the texture limit; doubling keeps
        // a power of two in 2X mode.
        sampleSize = fitSampleSize(w, h, sampleSize, use2XOnly);
        return sampleSize;
    }

    /**
     * @param from     the image source size
     * @param to       the target bounding box size
     * @param mode     crop or fit - which bounding box edge to map to
     * @param use2XOnly if true, scales whenever both dimensions differ, else only when shrinking
     * @return the scale factor to apply to the source size
     */
    public static float computeScale(ImageSize from, ImageSize to, ViewScaleType mode, boolean use2XOnly) {
        int fromWidth = from.getWidth();
        int fromHeight = from.getHeight();
        int toWidth = to.getWidth();
        int toHeight = to.getHeight();
        // Example 4000x3000 into 1000x1000: ratio 4, currentRatio 3. FIT_INSIDE maps the width,
        // giving 1000x750 and scale 0.25; CROP maps the height, giving 1333x1000 and about 0.333.
        float ratio = ((float) fromWidth) / toWidth;
        float currentRatio = ((float) fromHeight) / toHeight;
        if (mode == ViewScaleType.FIT_INSIDE && ratio >= currentRatio ||
            (mode == ViewScaleType.CROP && ratio < currentRatio)) {
            // shrink to scaled width
            toHeight = (int) (fromHeight / ratio);
        } else {
            // shrink to scaled height
            toWidth = (int) (fromWidth / currentRatio);
        }
        float scaleFactor = 1.f;
        // Without use2XOnly only a shrink on both axes scales, so enlarging returns 1; with it any
        // change on both axes scales, including enlarging.
        if ((!use2XOnly && toWidth < fromWidth && toHeight < fromHeight)
                || (use2XOnly && (toWidth != fromWidth && toHeight != fromHeight))) {
            scaleFactor = ((float) toWidth) / fromWidth;
        }
        return scaleFactor;
    }

    /**
     * Computes the sample size that brings the image
     * within the max supported texture size.
     *
     * @param from image size to be resized
     * @return the sampleSize to shrink to just fit within the size of the device texture
     */
    public static int computeSampleSizeForMax(ImageSize from) {
        int sampleSizeW;
        int sampleSizeH;
        int w = from.getWidth();
        int h = from.getHeight();
        int maxWidth = maxTextureSize.getWidth();
        int maxHeight = maxTextureSize.getHeight();
        // Rounds up and is not limited to powers of two, e.g. width 9000 with a 4096 limit gives
        // 3; a 0x0 size gives 0.
        sampleSizeW = (int) Math.ceil(((float) w) / maxWidth);
        sampleSizeH = (int) Math.ceil(((float) h) / maxHeight);
        int sampleSize = Math.max(sampleSizeW, sampleSizeH);
        return sampleSize;
    }

    // Grows the sample size until the sampled image fits within the max texture size
    private static int fitSampleSize(int w, int h, int sampleSize, boolean use2XOnly) {
        int maxWidth = maxTextureSize.getWidth();
        int maxHeight = maxTextureSize.getHeight();
        // Ends because the quotients fall to 0 as sampleSize grows; sampleSize must be at least 1
        // on entry.
        while ((w / sampleSize > maxWidth)
                || (h / sampleSize > maxHeight)) {
            if (use2XOnly) {
                sampleSize *= 2;
            } else {
                sampleSize++;
            }
        }
        return sampleSize;
    }


    public static ImageSize sizeOrDefault(ImageAware v, ImageSize dfltSize) {
        int defaultW = v.getWidth();
        int defaultH = v.getHeight();
        // Each side falls back on its own; values of 0 or less take the default, e.g. 0x480 with a
        // default of 800x600 gives 800x480.
        int parentW = defaultW > 0 ? defaultW : dfltSize.getWidth();
        int parentH = defaultH > 0 ? defaultH : dfltSize.getHeight();
        return new ImageSize(parentW, parentH);
    }
}
