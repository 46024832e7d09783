/*
 * Both flags return false, so dev-only paths and logging stay off.
 */
package app.jaltalio;

public abstract class BuildFlags {
    public static boolean isDevBuild() {
        return false;
    }

    public static boolean isLoggingEnabled() {
        return false;
    }
}
