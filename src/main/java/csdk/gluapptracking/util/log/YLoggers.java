/*
 * Static helpers that send fixed groups of tag strings and key/value argument lists to a YLogger,
 * so that SDK versions, configuration reports, method traces, warnings, errors and CPU details
 * share one layout. Warnings and errors also append the throwable as a final "e" pair.
 */
package csdk.gluapptracking.util.log;

import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;

public class YLoggers {

    /**
     * Index into the stack trace of a Throwable created inside method(): element 0 is method()
     * itself, so element 1 is the method that called it.
     */
    private static final int CALLER_INDEX = 1;

    public static void sdkVersion(YLogger log, String name, String version) {
        log.i("SDK", "VERSION", null, "n", name, "v", version);
    }

    public static void sdkConfiguration(YLogger log, String sdk, Object... plist) {
        log.i("CONFIG", "SDK", sdk, plist);
    }

    public static void componentConfiguration(YLogger log, String component, Object... plist) {
        log.i("CONFIG", "COMPONENT", component, plist);
    }

    public static void sdkConfigurationError(YLogger log, String sdk, Object... plist) {
        log.e("CONFIG", "SDK", sdk, plist);
    }

    public static void componentConfigurationError(YLogger log, String component, Object... plist) {
        log.e("CONFIG", "COMPONENT", component, plist);
    }

    public static void ctor(YLogger log, Object... args) {
        log.t("TRACE", "METHOD", "INVOKE", "n", "#ctor", "args", args);
    }

    public static void method(YLogger log, Object... args) {
        if (log.isTraceEnabled()) {
            // The Throwable, and the stack walk it brings, is created only when isTraceEnabled
            // returns true, so untraced calls cost only that check.
            StackTraceElement[] st = new Throwable().getStackTrace();
            // A trace with no caller entry is skipped, so nothing is logged and indexing cannot go
            // out of bounds.
            if (st.length > CALLER_INDEX) {
                log.t("TRACE", "METHOD", "INVOKE", "n", st[CALLER_INDEX].getMethodName(), "args", args);
            }
        }
    }

    public static void warn(YLogger log, Throwable e, String st1, String st2, Object... plist) {
        // With st2 "NET", the call becomes w(st1, "NET", "ERROR", plist..., "e", e); with an empty
        // st2 it becomes w(st1, "ERROR", null, plist..., "e", e).
        log.w(st1, st2Error(st2), st3Error(st2), concatArrays(plist, new Object[]{"e", e}));
    }

    public static void error(YLogger log, Throwable e, String st1, String st2, Object... plist) {
        log.e(st1, st2Error(st2), st3Error(st2), concatArrays(plist, new Object[]{"e", e}));
    }


    /**
     * When one side is null or empty, the other array is returned as is, not copied, so the result
     * may be the caller's own varargs array.
     */
    private static Object[] concatArrays(Object[] head, Object[] tail) {
        if (tail == null || tail.length == 0) {
            return head;
        } else if (head == null || head.length == 0) {
            return tail;
        } else {
            Object[] ret = new Object[head.length + tail.length];
            System.arraycopy(head, 0, ret, 0, head.length);
            System.arraycopy(tail, 0, ret, head.length, tail.length);
            return ret;
        }
    }

    /**
     * This helper and st3Error work as a pair: an empty st2 moves "ERROR" into the second slot and
     * leaves the third null.
     */
    private static String st2Error(String st2) {
        return TextUtils.isEmpty(st2) ? "ERROR" : st2;
    }

    private static String st3Error(String st2) {
        return TextUtils.isEmpty(st2) ? null : "ERROR";
    }

    public static void cpuFamily(YLogger log) {
        // Logs the JVM "os.arch" property next to the device's supported ABIs, which
        // Arrays.toString formats like "[arm64-v8a, armeabi-v7a]".
        log.i("CPU.FAMILY", "ARCH", System.getProperty("os.arch"), "SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS));
    }
}
