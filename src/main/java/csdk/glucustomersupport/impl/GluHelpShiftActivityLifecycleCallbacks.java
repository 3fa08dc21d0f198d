/*
 * Turns per-activity start and stop callbacks into application-wide resume and pause notices. It
 * keeps a set of started activities. The start that makes the set size one fires
 * onApplicationResumed, and the stop that empties the set fires onApplicationPaused, each passed
 * to the callback with the triggering activity. Registration happens only when the context yields
 * an Application, and destroy unregisters and nulls all state.
 */
package csdk.glucustomersupport.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import csdk.glucustomersupport.util.GluUtil;

import java.util.HashSet;
import java.util.Set;

public class GluHelpShiftActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public static final String APPLICATION_PAUSE = "onApplicationPaused";
    public static final String APPLICATION_RESUME = "onApplicationResumed";

    private IAction2<String, Activity> mOnActivityCallback;
    private Set<Activity> mActivities;
    private Application mApplication;

    /**
     * If the application context is not an Application, nothing is registered and every field
     * stays null. In that case isRunning reports false and the callbacks do nothing.
     */
    public GluHelpShiftActivityLifecycleCallbacks(Context context, IAction2<String, Activity> onActivityCallback) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof Application) {
            mOnActivityCallback = onActivityCallback;
            mActivities = new HashSet<>();
            mApplication = (Application) applicationContext;
            mApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    public boolean isRunning() {
        return mApplication != null;
    }

    public void destroy() {
        // unhook
        final android.app.Application.ActivityLifecycleCallbacks callbacks = this;
        // Fields are cleared inside the runnable, so the callbacks keep working until it runs.
        // After that, the null checks turn them into no-ops.
        GluUtil.runOnUIThread(
                new Runnable() {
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
        // ignore
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mOnActivityCallback != null) {
            // Example: A starts, giving {A} with size 1, so resume fires. B starts, giving {A,B},
            // and nothing fires. A repeated start of A returns false from add and sends nothing.
            if (addActivity(activity)) {
                if (mActivities.size() == 1) {
                    mOnActivityCallback.apply(APPLICATION_RESUME, activity);
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // ignore
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Adding on pause covers an activity that started before registration, so its later stop
        // can remove it and fire pause. No resume is sent from here.
        addActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // ignore
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mOnActivityCallback != null) {
            // Continuing the example: A stops, leaving {B}. B stops, leaving {}, and pause fires
            // with B. Stopping an unseen activity makes remove return false and sends nothing.
            if (mActivities.remove(activity)) {
                if (mActivities.size() == 0) {
                    mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
                }
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // ignore
    }

    private boolean addActivity(Activity activity) {
        // The null check covers calls after destroy has cleared the set.
        return (mActivities != null) && mActivities.add(activity);
    }
}
