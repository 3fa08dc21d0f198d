/*
 * Static helpers that give common log events fixed names and key layouts on top of YLogger.
 * Configuration, version and CPU events log at info or error, method tracing logs at trace, and
 * async begin/end logs at debug. Failures log at warning or error with the exception attached
 * under "e", so YLogger passes it on as the Throwable.
 */
package csdk.gluads.util.log;

import android.os.Build;

import java.util.Arrays;

public class YLoggers {
    /**
     * Index 0 of a stack captured inside method is method itself, so index 1 is the frame that
     * called it.
     */
    private final static int CALLER_INDEX = 1;

    public static void sdkVersion(final YLogger log, final String name, final String version) {
        log.i("SDK.VERSION", "n", name, "v", version);
    }

    public static void sdkConfiguration(final YLogger log, final String sdk, final Object... params) {
        log.i("CONFIG.SDK." + sdk, params);
    }

    public static void componentConfiguration(final YLogger log, final String component, final Object... params) {
        log.i("CONFIG.COMPONENT." + component, params);
    }

    public static void sdkConfigurationError(final YLogger log, final String sdk, final Object... params) {
        log.e("CONFIG.SDK." + sdk, params);
    }

    public static void componentConfigurationError(final YLogger log, final String component, final Object... params) {
        log.e("CONFIG.COMPONENT." + component, params);
    }

    public static void ctor(final YLogger log, final Object... args) {
        // args is a single value here, stored under "args" in the message rather than merged in as
        // pairs.
        log.t("TRACE.METHOD.INVOKE", "n", "#ctor", "args", args);
    }

    public static void method(final YLogger log, final Object... args) {
        // Capturing the stack is costly, so it runs only when trace output is on.
        if (log.isTraceEnabled()) {
            final StackTraceElement[] stack = new Throwable().getStackTrace();
            if (stack.length > CALLER_INDEX) {
                log.t("TRACE.METHOD.INVOKE", "n", stack[CALLER_INDEX].getMethodName(), "args", args);
            }
        }
    }

    public static void warn(final YLogger log, final Throwable e, final String event, final Object... params) {
        // The exception pair goes last, after the caller's pairs.
        log.w(event + ".ERROR", concatArrays(params, new Object[]{"e", e}));
    }

    public static void error(final YLogger log, final Throwable e, final String event, final Object... params) {
        log.e(event + ".ERROR", concatArrays(params, new Object[]{"e", e}));
    }

    public static void beginAsync(final YLogger log, final String name, final Object... params) {
        log.d("ASYNC.BEGIN", concatArrays(new Object[]{"n", name}, params));
    }

    public static void endAsync(final YLogger log, final String name, final Object... params) {
        log.d("ASYNC.END", concatArrays(new Object[]{"n", name}, params));
    }

    public static void failAsync(final YLogger log, final Throwable e, final String name, final Object... params) {
        log.w("ASYNC.ERROR", concatArrays(new Object[]{"n", name}, concatArrays(params, new Object[]{"e", e})));
    }

    /**
     * Returns one of the inputs unchanged when the other is null or empty, so the result may be
     * the caller's own array; a new array is allocated only when both have items.
     */
    private final static Object[] concatArrays(final Object[] head, final Object[] tail) {
        if (tail == null || tail.length == 0) {
            return head;
        }
        if (head == null || head.length == 0) {
            return tail;
        }

        final Object[] ret = new Object[head.length + tail.length];
        System.arraycopy(head, 0, ret, 0, head.length);
        System.arraycopy(tail, 0, ret, head.length, tail.length);
        return ret;
    }

    public static void cpuFamily(final YLogger log) {
        log.i("CPU.FAMILY",
                "ARCH", System.getProperty("os.arch"),
                "SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS));
    }
}
