/*
 * Writes debug log lines tagged "adpoll." plus the given tag, only when logging was enabled at
 * class load.
 */
package app.jaltalio;

import android.util.Log;

public abstract class JaltalioLog {
    static boolean enabled = BuildFlags.isLoggingEnabled();

    public static void log(String tag, String msg) {
        if(enabled) {
            Log.d("adpoll."+tag, msg);
        }
    }
}
