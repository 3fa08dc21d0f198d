/*
 * Static helpers for the tracking plug-in: argument checks, rethrowing any throwable unchecked,
 * null-or-empty tests, random IDs, new hash maps, and posting work to the main thread through one
 * Handler bound to the main looper.
 */
package csdk.gluapptracking.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Common {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void require(final boolean requirement, final String message) {
        if (!requirement) {
            // A null message gives an IllegalArgumentException with no message.
            throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
        }
    }

    /**
     * Errors and unchecked exceptions are thrown unchanged, checked ones wrapped; the return type
     * only lets callers write throw propagate(e).
     */
    public static RuntimeException propagate(final Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        throw new RuntimeException(throwable);
    }

    public static boolean isNullOrEmpty(final String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(final Object[] array) {
        return array == null || array.length == 0;
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    public static void runOnUIThread(final Runnable runnable) {
        require(runnable != null, "runnable == null");
        // Posting goes through the main looper's queue even from the main thread; false means the
        // runnable will never run.
        if (!mainHandler.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static void runOnUIThreadDelayed(final Runnable runnable, final long delayMS) {
        require(runnable != null, "runnable == null");
        // A delay of 500 runs the runnable no sooner than half a second later.
        if (!mainHandler.postDelayed(runnable, delayMS)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }
}
