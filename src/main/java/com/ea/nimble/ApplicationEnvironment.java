package com.ea.nimble;

import android.app.Activity;

/**
 * The app's environment as Nimble knows it from the activity's lifecycle.
 */
public class ApplicationEnvironment {

    /** The activity last resumed, or null before the first resume and after it is destroyed. */
    public static Activity getCurrentActivity() {
        return ApplicationLifecycle.sCurrentActivity;
    }
}
