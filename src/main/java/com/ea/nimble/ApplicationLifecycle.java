package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Nimble's entry for the game activity's lifecycle: the activity forwards each of its steps here,
 * and Nimble sets up and notifies its components from them.
 */
public class ApplicationLifecycle {

    private static final String TAG = "ApplicationLifecycle";

    /** The activity last resumed, until it is destroyed (ApplicationEnvironment.getCurrentActivity). */
    static Activity sCurrentActivity;

    private static void log(String step, Activity activity) {
        Log.d(TAG, step + (activity != null ? " " + activity.getClass().getSimpleName() : ""));
    }

    public static void onActivityCreate(Bundle savedInstanceState, Activity activity) {
        log("onActivityCreate", activity);
    }

    public static void onActivityStart(Activity activity) {
        log("onActivityStart", activity);
    }

    public static void onActivityRestart(Activity activity) {
        log("onActivityRestart", activity);
    }

    public static void onActivityResume(Activity activity) {
        log("onActivityResume", activity);
        sCurrentActivity = activity;
    }

    public static void onActivityPause(Activity activity) {
        log("onActivityPause", activity);
    }

    public static void onActivityStop(Activity activity) {
        log("onActivityStop", activity);
    }

    public static void onActivityDestroy(Activity activity) {
        log("onActivityDestroy", activity);
        if (sCurrentActivity == activity) {
            sCurrentActivity = null;
        }
    }

    public static void onActivitySaveInstanceState(Bundle outState, Activity activity) {
        log("onActivitySaveInstanceState", activity);
    }

    public static void onActivityRestoreInstanceState(Bundle savedInstanceState, Activity activity) {
        log("onActivityRestoreInstanceState", activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        log("onActivityResult " + requestCode + " " + resultCode, activity);
    }

    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity activity) {
        log("onActivityWindowFocusChanged " + hasFocus, activity);
    }

    public static void onActivityRetainNonConfigurationInstance() {
        log("onActivityRetainNonConfigurationInstance", null);
    }

    public static void onNewIntent(Intent intent, Activity activity) {
        log("onNewIntent", activity);
    }
}
