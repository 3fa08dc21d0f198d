/*
 * Turns the platform's per-activity lifecycle callbacks into app-level foreground and background
 * events, plus per-activity resume and pause events, all passed as strings to one callback. The
 * constructor registers only when the context's application context is an Application; otherwise
 * the fields stay null and isRunning reports false. A set of started activities drives the
 * app-level events: going from zero to one fires APPLICATION_RESUME, and dropping back to zero
 * fires APPLICATION_PAUSE.
 */
package csdk.gluapptracking.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class GluActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public static final String APPLICATION_RESUME = "onApplicationResumed";
    public static final String APPLICATION_PAUSE = "onApplicationPaused";
    public static final String ACTIVITY_RESUME = "onActivityResumed";
    public static final String ACTIVITY_PAUSE = "onActivityPaused";

    private IAction2<String, Activity> mOnActivityCallback;
    /**
     * Holds activities started and not yet stopped; its size, not a counter, decides the app-level
     * transitions, so a repeated start of the same activity is not counted twice.
     */
    private Set<Activity> mActivities;
    private Application mApplication;

    public GluActivityLifecycleCallbacks(Context context, IAction2<String, Activity> onActivityCallback) {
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

    /**
     * Teardown runs through Common.runOnUIThread. Afterwards isRunning returns false, and the
     * start and stop handlers do nothing because the callback is null.
     */
    public void destroy() {
        final GluActivityLifecycleCallbacks callbacks = this;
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
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityStarted(Activity activity) {
        // Fires only on the step from no started activities to one. With A already started,
        // starting B makes the size 2 and sends nothing.
        if (mOnActivityCallback != null && addActivity(activity) && mActivities.size() == 1)
            mOnActivityCallback.apply(APPLICATION_RESUME, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mOnActivityCallback.apply(ACTIVITY_RESUME, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mOnActivityCallback.apply(ACTIVITY_PAUSE, activity);
        // Adds the activity even if its start was not seen; if it is already in the set, add
        // returns false and nothing changes.
        addActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityStopped(Activity activity) {
        // remove returns false for an activity never added, so an unknown activity stopping cannot
        // emit APPLICATION_PAUSE.
        if (mOnActivityCallback != null && mActivities.remove(activity) && mActivities.size() == 0)
            mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
    }

    private boolean addActivity(Activity activity) {
        // Returns false once destroy has cleared the set, which keeps onActivityStarted from
        // firing.
        return mActivities != null ? mActivities.add(activity) : false;
    }
}
