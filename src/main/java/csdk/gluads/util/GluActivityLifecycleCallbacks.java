/*
 * Tracks which of the application's activities are started and reports when the app as a whole
 * comes to the foreground or goes to the background. It registers itself with the Application at
 * construction and keeps a set of started activities. It calls the supplied callback with
 * APPLICATION_RESUME when the set goes from empty to one, and with APPLICATION_PAUSE when it
 * becomes empty again. destroy unregisters it and clears every field, after which the callbacks do
 * nothing.
 */
package csdk.gluads.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class GluActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public GluActivityLifecycleCallbacks(Context context,
                                         IAction2<String, Activity> onActivityCallback) {
        Context appContext = context.getApplicationContext();
        // Registration happens only if the application context is an Application; otherwise all
        // fields stay null and isRunning returns false.
        if (appContext instanceof Application) {
            mOnActivityCallback = onActivityCallback;
            mActivities = new HashSet<>();
            mApplication = (Application)appContext;
            mApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    public boolean isRunning() {
        return mApplication != null;
    }

    public void destroy() {
        //应该确保在主线程调用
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
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mOnActivityCallback == null)
            return;
        if (addActivity(activity) && mActivities.size() == 1) {
            mOnActivityCallback.apply(APPLICATION_RESUME, activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Adding on pause lets an activity that was started before registration join the set, so
        // its later stop can empty the set and fire the pause event; the set ignores activities
        // already present.
        addActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mOnActivityCallback == null)
            return;

        if (mActivities.remove(activity) && mActivities.size() == 0) {
            mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private boolean addActivity(Activity activity) {
        return mActivities != null ? mActivities.add(activity) : false;
    }

    private Application mApplication;
    private Set<Activity> mActivities;
    private IAction2<String, Activity> mOnActivityCallback;

    public static final String APPLICATION_RESUME = "onApplicationResumed";
    public static final String APPLICATION_PAUSE = "onApplicationPaused";
}
