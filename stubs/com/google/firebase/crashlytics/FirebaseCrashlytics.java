/*
 * Stand-in for Firebase Crashlytics (not served by the registries this project reaches). It keeps
 * the custom keys, user id and log lines of this run in memory, writing each to the device log too,
 * and records an uncaught exception as a report while collection is enabled; reports are kept on this
 * device, as no crash server is reachable, and sendUnsentReports only clears them.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics sInstance;

    private final Map<String, Object> mCustomKeys = new LinkedHashMap<>();
    private final List<String> mLog = new ArrayList<>();
    private final List<Throwable> mUnsentReports = new ArrayList<>();
    private String mUserId;
    private boolean mCollectionEnabled;
    private Thread.UncaughtExceptionHandler mPreviousHandler;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
        if (enabled && mPreviousHandler == null) {
            mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                synchronized (FirebaseCrashlytics.this) {
                    if (mCollectionEnabled) {
                        mUnsentReports.add(error);
                    }
                }
                if (mPreviousHandler != null) {
                    mPreviousHandler.uncaughtException(thread, error);
                }
            });
        }
    }

    public synchronized Task<Boolean> checkForUnsentReports() {
        return Tasks.forResult(!mUnsentReports.isEmpty());
    }

    public synchronized void sendUnsentReports() {
        mUnsentReports.clear();
    }

    /** Reports recorded by an earlier run would be on disk; this stand-in keeps none across runs. */
    public boolean didCrashOnPreviousExecution() {
        return false;
    }

    public void setCustomKey(String key, String value) {
        putCustomKey(key, value);
    }

    public void setCustomKey(String key, double value) {
        putCustomKey(key, value);
    }

    public void setCustomKey(String key, float value) {
        putCustomKey(key, value);
    }

    public void setCustomKey(String key, int value) {
        putCustomKey(key, value);
    }

    public void setCustomKey(String key, boolean value) {
        putCustomKey(key, value);
    }

    private synchronized void putCustomKey(String key, Object value) {
        mCustomKeys.put(key, value);
        Log.d(TAG, "key " + key + "=" + value);
    }

    public synchronized void setUserId(String identifier) {
        mUserId = identifier;
        Log.d(TAG, "user id " + identifier);
    }

    public synchronized void log(String message) {
        mLog.add(message);
        Log.d(TAG, "log " + message);
    }
}
