package app.common;

/**
 * Values shared across the app.
 */
public final class Constants {

    /** Prefix of amounts shown in US currency. */
    public static final String CURRENCY_SYMBOL = "$";

    private Constants() {
    }
}
