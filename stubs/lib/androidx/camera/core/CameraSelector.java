package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraSelector (CameraX is not served here): which lens to use. The
 * stand-in camera has one source of frames for every lens.
 */
public final class CameraSelector {
    /** The lens on the screen's side, whose image is mirrored. */
    public static final int LENS_FACING_FRONT = 0;
    /** The lens on the back of the device. */
    public static final int LENS_FACING_BACK = 1;

    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    /** Builds a camera selector. */
    public static final class Builder {
        private int lensFacing = LENS_FACING_BACK;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
