/*
 * Turns the game activity's lifecycle steps, received through static methods, into Nimble state
 * changes. Create, start and resume record the current activity in ApplicationEnvironment. Create
 * also sets up Base's components; resume marks the main application active and resumes them; pause
 * clears the mark. Result, new-intent and window-focus events go to every registered
 * ActivityEventCallbacks, and the other steps are only logged. onActivityCreate must run before
 * anything reads ApplicationEnvironment.getComponent(), which is null until then.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Nimble's entry for the game activity's lifecycle: the activity forwards each of its steps here,
 * and Nimble sets up and notifies its components from them.
 */
public class ApplicationLifecycle implements IApplicationLifecycle {

    private static final String TAG = "ApplicationLifecycle";

    private static final ApplicationLifecycle s_instance = new ApplicationLifecycle();

    private final List<ActivityEventCallbacks> m_activityEventCallbacks = new ArrayList<>();

    /**
     * Logs at debug level under one tag. A null activity, as
     * onActivityRetainNonConfigurationInstance passes, leaves only the step name.
     */
    private static void log(String step, Activity activity) {
        Log.d(TAG, step + (activity != null ? " " + activity.getClass().getSimpleName() : ""));
    }

    public static IApplicationLifecycle getComponent() {
        return s_instance;
    }

    @Override
    public void registerActivityEventCallbacks(ActivityEventCallbacks callbacks) {
        // An object registered twice is kept once, so it gets each event once. Registration order
        // is the order of dispatch.
        if (!m_activityEventCallbacks.contains(callbacks)) {
            m_activityEventCallbacks.add(callbacks);
        }
    }

    /**
     * Dispatch iterates this copy, so a callback that registers another during dispatch causes no
     * ConcurrentModificationException. The new callback only sees later events.
     */
    private static List<ActivityEventCallbacks> callbacks() {
        return new ArrayList<>(s_instance.m_activityEventCallbacks);
    }

    /** Sets up the application environment, then Nimble's components (once per process). */
    public static void onActivityCreate(Bundle savedInstanceState, Activity activity) {
        log("onActivityCreate", activity);
        // Set before Base.setup(), so code run while components are restored, such as
        // PersistenceService, finds ApplicationEnvironment.getComponent() non-null.
        ApplicationEnvironment.setCurrentActivity(activity);
        Base.setup();
    }

    public static void onActivityStart(Activity activity) {
        log("onActivityStart", activity);
        ApplicationEnvironment.setCurrentActivity(activity);
    }

    public static void onActivityRestart(Activity activity) {
        log("onActivityRestart", activity);
    }

    public static void onActivityResume(Activity activity) {
        log("onActivityResume", activity);
        ApplicationEnvironment.setCurrentActivity(activity);
        // Set before Base.resume(), so a component that checks isMainApplicationActive() while
        // resuming already sees true.
        ApplicationEnvironment.setMainApplicationActive(true);
        Base.resume();
    }

    public static void onActivityPause(Activity activity) {
        log("onActivityPause", activity);
        ApplicationEnvironment.setMainApplicationActive(false);
    }

    public static void onActivityStop(Activity activity) {
        log("onActivityStop", activity);
    }

    public static void onActivityDestroy(Activity activity) {
        log("onActivityDestroy", activity);
    }

    public static void onActivitySaveInstanceState(Bundle outState, Activity activity) {
        log("onActivitySaveInstanceState", activity);
    }

    public static void onActivityRestoreInstanceState(Bundle savedInstanceState, Activity activity) {
        log("onActivityRestoreInstanceState", activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        log("onActivityResult " + requestCode + " " + resultCode, activity);
        for (ActivityEventCallbacks callbacks : callbacks()) {
            callbacks.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity activity) {
        log("onActivityWindowFocusChanged " + hasFocus, activity);
        for (ActivityEventCallbacks callbacks : callbacks()) {
            callbacks.onWindowFocusChanged(hasFocus);
        }
    }

    public static void onActivityRetainNonConfigurationInstance() {
        log("onActivityRetainNonConfigurationInstance", null);
    }

    public static void onNewIntent(Intent intent, Activity activity) {
        log("onNewIntent", activity);
        for (ActivityEventCallbacks callbacks : callbacks()) {
            callbacks.onNewIntent(activity, intent);
        }
    }
}
