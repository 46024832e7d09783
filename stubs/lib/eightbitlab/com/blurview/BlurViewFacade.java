package eightbitlab.com.blurview;

/**
 * Stand-in for the blur view library's BlurViewFacade (the library is not served here): the
 * settings of a blur view after setup, each returning the facade so that they chain.
 */
public interface BlurViewFacade {

    BlurViewFacade setBlurRadius(float radius);

    BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm);
}
