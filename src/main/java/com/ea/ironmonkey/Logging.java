package com.ea.ironmonkey;

import android.util.Log;

/**
 * The engine's log levels over android.util.Log. The source is a tag, or the object that logs,
 * whose class name then serves as the tag.
 */
public class Logging {

    private static String tag(Object source) {
        return source instanceof String ? (String) source : source.getClass().getSimpleName();
    }

    public static void IM_ERROR(Object source, String message) {
        Log.e(tag(source), message);
    }

    public static void IM_WARN(Object source, String message) {
        Log.w(tag(source), message);
    }

    public static void IM_INFO(Object source, String message) {
        Log.i(tag(source), message);
    }

    public static void IM_TRACE(Object source, String message) {
        Log.v(tag(source), message);
    }
}
