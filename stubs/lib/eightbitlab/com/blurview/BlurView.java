package eightbitlab.com.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the blur view library's BlurView (the library is not served here): a FrameLayout
 * that keeps the root it would blur, the radius and the algorithm, and computes no blur; it draws
 * its children only. The algorithm is destroyed when the view leaves its window.
 */
public class BlurView extends FrameLayout {
    private ViewGroup blurRoot;
    private float blurRadius;
    private BlurAlgorithm blurAlgorithm;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the view group whose content the view would blur; the settings follow on the facade. */
    public BlurViewFacade setupWith(ViewGroup rootView) {
        this.blurRoot = rootView;
        return new BlurViewFacade() {
            @Override
            public BlurViewFacade setBlurRadius(float radius) {
                blurRadius = radius;
                return this;
            }

            @Override
            public BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm) {
                if (blurAlgorithm != null && blurAlgorithm != algorithm) {
                    blurAlgorithm.destroy();
                }
                blurAlgorithm = algorithm;
                return this;
            }
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (blurAlgorithm != null) {
            blurAlgorithm.destroy();
            blurAlgorithm = null;
        }
    }
}
