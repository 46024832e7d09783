/*
 * Process-wide static holder for the current SessionState, guarded by one lock, plus a separate
 * flag for the example question.
 */
package app.jaltalio;

import app.model.SessionState;

public abstract class UserSessionHolder {
    private static SessionState session = null;
    private static Object lock = new Object();
    private static boolean showingExample;

    public static SessionState getSession() {
        synchronized(lock) {
            // Returns the held instance itself, so callers share it rather than a copy.
            return session;
        }
    }

    public static void clearSession() {
        synchronized(lock) {
            session = null;
        }
    }

    /**
     * Set while the example question is open. The flag is read and written without the lock.
     */
    public static void setShowingExample(boolean showing) {
        showingExample = showing;
    }

    public static void setSession(SessionState s) {
        synchronized(lock) {
            // A null argument is ignored, so clearSession is the only way to empty the holder.
            if (null!=s) {
                session = s;
            }
        }
    }

    public static boolean isShowingExample() {
        return showingExample;
    }
}
