package com.renrinex.jaltalio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Runs the main looper until a condition holds: the app's requests run on worker threads and post
 * their results to the main thread.
 */
final class Await {
    /** The packages of the app's code that starts threads of its own. */
    private static final Pattern APP = Pattern.compile("(app|async|com\\.renrinex)\\..*");

    private Await() {
    }

    /**
     * Waits until no other thread runs the app's code, and runs what those threads posted, so that a request of one
     * test does not end in the next one, before that one's app is set up.
     */
    static void settle() {
        until(() -> {
            boolean done = !appThreads();
            shadowOf(Looper.getMainLooper()).idle();
            return done && !appThreads();
        });
    }

    private static boolean appThreads() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(f -> APP.matcher(f.getClassName()).matches()));
    }

    static <T> T until(Supplier<T> value) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
