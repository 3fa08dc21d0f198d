package com.ea.nimble;

/**
 * Nimble's log. Every line goes to Android's log under the tag "Nimble", headed by the title of its
 * source: a LogSource's own title, else the name of the source's class, else the title given.
 * A message is formatted with its arguments only when there are some.
 */
public class Log {
    public static final String TAG = "Nimble";

    public static class Helper {
        public static void LOGV(Object source, String format, Object... args) { log(android.util.Log.VERBOSE, title(source), format, args); }
        public static void LOGD(Object source, String format, Object... args) { log(android.util.Log.DEBUG, title(source), format, args); }
        public static void LOGI(Object source, String format, Object... args) { log(android.util.Log.INFO, title(source), format, args); }
        public static void LOGW(Object source, String format, Object... args) { log(android.util.Log.WARN, title(source), format, args); }
        public static void LOGE(Object source, String format, Object... args) { log(android.util.Log.ERROR, title(source), format, args); }

        public static void LOGWS(String title, String format, Object... args) { log(android.util.Log.WARN, title, format, args); }
        public static void LOGES(String title, String format, Object... args) { log(android.util.Log.ERROR, title, format, args); }
        /** A fatal error; Android's log has no level above ASSERT. */
        public static void LOGFS(String title, String format, Object... args) { log(android.util.Log.ASSERT, title, format, args); }

        /** Logs the name of the calling method. */
        public static void LOGFUNC(Object source) { log(android.util.Log.VERBOSE, title(source), caller(), new Object[0]); }
        public static void LOGPUBLICFUNC(Object source) { log(android.util.Log.VERBOSE, title(source), caller(), new Object[0]); }
        public static void LOGPUBLICFUNCS(String title) { log(android.util.Log.VERBOSE, title, caller(), new Object[0]); }

        /** The first method on the stack outside Thread and this class (Robolectric adds frames). */
        private static String caller() {
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                String name = frame.getMethodName();
                if (!frame.getClassName().equals(Helper.class.getName()) && !frame.getClassName().equals(Thread.class.getName())) {
                    // an instrumented method is named $$robo$$<class>$<method>
                    return name.substring(name.startsWith("$$robo$$") ? name.lastIndexOf('$') + 1 : 0) + "()";
                }
            }
            return "";
        }

        private static String title(Object source) {
            if (source instanceof LogSource) {
                return ((LogSource) source).getLogSourceTitle();
            }
            if (source == null) {
                return null;
            }
            // an anonymous class has no simple name
            String name = source.getClass().getSimpleName();
            return name.isEmpty() ? source.getClass().getName() : name;
        }

        private static void log(int priority, String title, String format, Object[] args) {
            String message = args.length > 0 ? String.format(format, args) : format;
            android.util.Log.println(priority, TAG, title != null ? "[" + title + "] " + message : message);
        }
    }
}
