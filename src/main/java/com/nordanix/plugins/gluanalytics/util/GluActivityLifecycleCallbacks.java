package com.nordanix.plugins.gluanalytics.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Simple tool for monitoring Application and Activity.
 *
 * Note:
 * The purpose of {@link Application.ActivityLifecycleCallbacks}
 * The interface to receive callbacks on lifecycle events for all activities
 * of the application. Callbacks will be invoked for all activities, regardless
 * of which application created them.
 */
public class GluActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public static final String APPLICATION_RESUME = "onApplicationResumed";
    public static final String APPLICATION_PAUSE = "onApplicationPaused";

    private Application mApplication;
    private IAction2<String, Activity> mOnActivityCallback;
    private Set<Activity> mActivities;

    /**
     * Registers only when the application context is an Application. Otherwise every field stays
     * null, isRunning() returns false and every callback does nothing.
     */
    public GluActivityLifecycleCallbacks(Context context, IAction2<String, Activity> onActivityCallback) {

        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            mOnActivityCallback = onActivityCallback;
            mActivities = new HashSet<>();
            mApplication = (Application) appContext;
            mApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    public boolean isRunning() {
        return mApplication != null;
    }

    /**
     * You should call this method when your activity's onDestroy() method is called or
     * when it no longer needs activity callbacks.
     */
    public void destroy() {

        final GluActivityLifecycleCallbacks callbacks = this;

        // Unregistering and clearing run on the UI thread, which is where lifecycle callbacks
        // arrive, so no callback sees half-cleared fields.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                if (mApplication != null) {
                    mApplication.unregisterActivityLifecycleCallbacks(callbacks);
                }

                mApplication = null;
                mOnActivityCallback = null;
                mActivities = null;
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

        // The set holds started activities. Resume fires only when the first one starts, so moving
        // between activities sends nothing, since the next start comes before the previous stop.
        if (mOnActivityCallback != null && addActivity(activity)) {

            if (mActivities.size() == 1) {
                mOnActivityCallback.apply(APPLICATION_RESUME, activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Adds an activity that was started before registration, so its later stop is still
        // counted. No event is sent here.
        addActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

        // Pause fires only when the last tracked activity stops. Stops of untracked activities are
        // ignored.
        if (mOnActivityCallback != null && mActivities.remove(activity)) {

            if (mActivities.size() == 0) {
                mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private boolean addActivity(Activity activity) {

        return (mActivities != null)
            ? mActivities.add(activity)
            : false;
    }
}
