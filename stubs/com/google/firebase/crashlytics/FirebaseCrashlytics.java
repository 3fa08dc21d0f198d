/*
 * Stand-in for Firebase Crashlytics (not served by the registries this project reaches). As the
 * real one, it belongs to the default FirebaseApp. It keeps the custom keys, user id and log lines
 * of this run in memory, writing each to the device log too, and records an uncaught exception as
 * a report while collection is enabled; reports are kept on this device (a file in the app's files
 * directory), as no crash server is reachable, and sendUnsentReports only removes them. A run that
 * starts with reports on the device follows one that crashed.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics sInstance;

    private final Map<String, Object> mCustomKeys = new LinkedHashMap<>();
    private final List<String> mLog = new ArrayList<>();
    private final File mUnsentReports;
    private final boolean mCrashedOnPreviousExecution;
    private String mUserId;
    private boolean mCollectionEnabled;
    private Thread.UncaughtExceptionHandler mPreviousHandler;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics(FirebaseApp.getInstance().getApplicationContext().getFilesDir());
        }
        return sInstance;
    }

    private FirebaseCrashlytics(File filesDir) {
        mUnsentReports = new File(filesDir, "crashlytics-unsent-reports");
        mCrashedOnPreviousExecution = mUnsentReports.exists();
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
        if (enabled && mPreviousHandler == null) {
            mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                synchronized (FirebaseCrashlytics.this) {
                    if (mCollectionEnabled) {
                        try (FileWriter report = new FileWriter(mUnsentReports, true)) {
                            report.write(Log.getStackTraceString(error));
                        } catch (IOException e) {
                            Log.e(TAG, "report not kept", e);
                        }
                    }
                }
                if (mPreviousHandler != null) {
                    mPreviousHandler.uncaughtException(thread, error);
                }
            });
        }
    }

    public synchronized Task<Boolean> checkForUnsentReports() {
        return Tasks.forResult(mUnsentReports.exists());
    }

    public synchronized void sendUnsentReports() {
        mUnsentReports.delete();
    }

    public boolean didCrashOnPreviousExecution() {
        return mCrashedOnPreviousExecution;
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
