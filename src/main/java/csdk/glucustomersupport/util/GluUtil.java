/*
 * Small shared helpers for argument checks, rethrowing checked exceptions as unchecked ones,
 * creating and copying maps, posting work to the main thread, and debug logging. The static
 * Handler bound to the main Looper is created when the class loads and backs both posting methods.
 */
package csdk.glucustomersupport.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import csdk.glucustomersupport.util.log.YLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class GluUtil {
    public static void require(boolean requirement) {
        if (!requirement) {
            throw new IllegalArgumentException();
        }
    }

    public static void require(boolean requirement, String message) {
        if (!requirement) {
            throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
        }
    }

    /**
     * Never returns normally: Errors and RuntimeExceptions are rethrown as they are, and anything
     * else is wrapped in a RuntimeException with it as the cause. The return type lets callers
     * write "throw propagate(e)" so the compiler sees that branch end.
     */
    public static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }

        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }

        throw new RuntimeException(throwable);
    }

    public static String emptyToNull(String s) {
        // Only the empty string maps to null; null and non-empty strings pass through unchanged.
        return s == null || s.length() > 0 ? s : null;
    }

    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw propagate(e);
        }
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    /**
     * Keys and values are shared with the source; only the outer map is new.
     */
    public static <K, V> Map<K, V> shallowClone(Map<K, V> map) {
        if (map == null) {
            return null;
        }

        Map<K, V> ret = createMap();
        ret.putAll(map);
        return ret;
    }

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnUIThread(Runnable runnable) {
        GluUtil.require(runnable != null, "runnable == null");
        // Handler.post returns false when the main Looper is quitting, and that is turned into an
        // IllegalStateException instead of dropping the task silently.
        if (!mainHandler.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static void runOnUIThreadDelayed(Runnable runnable, long delayMS) {
        GluUtil.require(runnable != null, "runnable == null");
        if (!mainHandler.postDelayed(runnable, delayMS)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static void log(boolean isDebug, String msg, Object... plist) {
        if (isDebug) {
            Log.d("GluCustomerSupport", YLogger.format(msg, plist), YLogger.findThrowable(plist));
        }
    }
}
