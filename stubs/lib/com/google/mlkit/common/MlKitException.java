package com.google.mlkit.common;

/**
 * Stand-in for ML Kit's MlKitException (ML Kit is not served here): a detector failure, with a
 * code that says of what kind.
 */
public class MlKitException extends Exception {
    /** The input cannot be used, for example an image without pixels. */
    public static final int INVALID_ARGUMENT = 3;
    /** The detector cannot serve, for example because it was closed. */
    public static final int UNAVAILABLE = 14;

    private final int errorCode;

    public MlKitException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
