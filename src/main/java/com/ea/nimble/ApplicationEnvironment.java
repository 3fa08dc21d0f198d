/*
 * Keeps Nimble's process-wide state: one ApplicationEnvironment built from the first activity's
 * application context, the current activity, and whether the main application is active.
 * ApplicationLifecycle's static handlers write this state through the package-private setters as
 * the activity is created, started, resumed and paused. Other code reads it through the static
 * getters.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

/**
 * The application and its current activity, as ApplicationLifecycle reports them. The main
 * application is active from the activity's resume to its pause.
 */
public class ApplicationEnvironment implements IApplicationEnvironment {
    private static ApplicationEnvironment s_instance = null;
    private static Activity s_currentActivity = null;
    private static boolean s_mainApplicationActive = false;

    /**
     * Holds the application context rather than the activity, so the singleton keeps no reference
     * to an activity once a later one replaces it.
     */
    private final Context m_applicationContext;

    private ApplicationEnvironment(Context applicationContext) {
        m_applicationContext = applicationContext;
    }

    /** Null until the first activity is created. */
    public static IApplicationEnvironment getComponent() {
        return s_instance;
    }

    public static Activity getCurrentActivity() {
        return s_currentActivity;
    }

    public static boolean isMainApplicationActive() {
        return s_mainApplicationActive;
    }

    static void setCurrentActivity(Activity activity) {
        // Built on the first call only. Later activities replace the current activity but keep the
        // context stored from the first one.
        if (s_instance == null) {
            s_instance = new ApplicationEnvironment(activity.getApplicationContext());
        }
        s_currentActivity = activity;
    }

    static void setMainApplicationActive(boolean active) {
        s_mainApplicationActive = active;
    }

    @Override
    public Context getApplicationContext() {
        return m_applicationContext;
    }

    @Override
    public String getApplicationBundleId() {
        return m_applicationContext.getPackageName();
    }

    @Override
    public String getAndroidId() {
        return Utility.safeString(Settings.Secure.getString(m_applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
