/*
 * Sends custom keys and log messages to Firebase Crashlytics through reflection, so this code
 * compiles and runs without that library present. Each call looks up FirebaseCrashlytics and the
 * needed method anew, and skips the call when getInstance returns null. Any Exception from the
 * lookup or the invocation is swallowed, making both methods no-ops when Crashlytics is absent.
 */
package csdk.gluads.util;

import java.lang.reflect.Method;

public class GluAdsCrashlytics {


    public static void setCustomKeyString(String key, String value) {
        try {
            Class<?> cls = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            Method getInstance = cls.getMethod("getInstance");
            Object crashlytics = getInstance.invoke(null);
            if (crashlytics != null) {
                Method setCustomKeyMethod = cls.getMethod("setCustomKey", String.class, String.class);
                setCustomKeyMethod.invoke(crashlytics, key, value);
            }
        } catch (Exception e) {
            // Crashlytics 不可用，忽略错误
        }
    }

    public static void logMessage(String message) {
        try {
            Class<?> cls = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            Method getInstance = cls.getMethod("getInstance");
            Object crashlytics = getInstance.invoke(null);
            if (crashlytics != null) {
                Method logMethod = cls.getMethod("log", String.class);
                logMethod.invoke(crashlytics, message);
            }
        } catch (Exception e) {
            // Crashlytics 不可用，忽略错误
        }
    }
}
