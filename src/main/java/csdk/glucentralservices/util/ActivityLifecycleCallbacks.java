/*
 * Turns activity lifecycle events into application-level foreground and background notifications
 * by tracking started activities in a set. Registration only happens when the application context
 * is an Application. The first tracked activity fires the resume event, and removing the last one
 * fires the pause event. destroy unregisters and clears all state on the UI thread, after which
 * isRunning returns false.
 */
package csdk.glucentralservices.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

  public static final String APPLICATION_PAUSE  = "onApplicationPaused";

  public static final String APPLICATION_RESUME = "onApplicationResumed";

  private       Application           mApplication;
  private       IAction2<String, Activity> mOnActivityCallback;
  /**
   * Keyed by instance, so a repeated start of an already tracked activity does not fire resume
   * again.
   */
  private       Set<Activity>         mActivities;

  public ActivityLifecycleCallbacks(Context context, IAction2<String, Activity> onActivityCallback) {
    context = context.getApplicationContext();
    if (context instanceof Application) {
      mOnActivityCallback = onActivityCallback;
      mActivities = new HashSet<>();
      mApplication = (Application) context;
      // If the context is not an Application, every field stays null, so all callbacks do nothing
      // and isRunning returns false.
      mApplication.registerActivityLifecycleCallbacks(this);
    }
  }

  public boolean isRunning() {
    return mApplication != null;
  }

  public void destroy() {
    final Application.ActivityLifecycleCallbacks callbacks = this;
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
    // The first started activity means the application came to the foreground.
    if (mOnActivityCallback != null) {
      if (addActivity(activity)) {
        // A size of 1 right after a successful add means the set was empty: A starts and resume
        // fires, then B starts and nothing fires.
        if (mActivities.size() == 1) {
          mOnActivityCallback.apply(APPLICATION_RESUME, activity);
        }
      }
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
    // Tracks an activity that was never seen starting, so its later stop can remove it and fire
    // pause.
    addActivity(activity);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // When the last tracked activity stops, the application went to the background.
    if (mOnActivityCallback != null) {
      if (mActivities.remove(activity)) {
        // With A and B tracked, B stopping leaves size 1, and A stopping then fires pause with A.
        if (mActivities.size() == 0) {
          mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
        }
      }
    }
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  private boolean addActivity(Activity activity) {
    // Returns false once destroy has nulled the set.
    return mActivities != null ? mActivities.add(activity) : false;
  }
}
