package csdk.glucentralservices.util;

import android.os.Handler;
import android.os.Looper;

public class Common {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Never returns normally; the return type lets callers write "throw propagate(e)". Errors and
     * unchecked exceptions are rethrown as they are, checked ones are wrapped.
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

    /**
     * Always posted to the main looper, even when called on the main thread.
     */
    public static void runOnUIThread(final Runnable runnable) {
        if (!mainHandler.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }
}
