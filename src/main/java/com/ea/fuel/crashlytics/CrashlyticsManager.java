/*
 * Wraps Firebase Crashlytics and Firebase Analytics behind static calls. getInstance must run
 * first: it stores the Analytics instance and the Activity found by unwrapping the given context,
 * turns on crash collection, and asks Crashlytics to send any reports left from earlier runs.
 * Custom keys, the user id, log messages and the previous-crash check go straight to Crashlytics.
 * setScreenName and logEvent use the stored Analytics field, which stays null until getInstance
 * has set it.
 */
package com.ea.fuel.crashlytics;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsManager {
	//region Constants
	public final static boolean DEBUG_ENABLED = false;
	//endregion Constants

	//region Members
	private static CrashlyticsManager mInstance;
	private static Activity mActivity;
	private static FirebaseAnalytics mFirebaseAnalytics;
	//endregion Members

	// Static no-op method; the class keeps its implicit public constructor.
	private static void CrashlyticsManager() {
	}

	//region Singleton Handling
	public static CrashlyticsManager getInstance(Context context) { 
		if (mInstance == null) {
			// Any exception below is caught and ignored; if it happens before mInstance is
			// assigned, mInstance stays null and the next call runs setup again.
			try {
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
				FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
				mInstance = new CrashlyticsManager();
				// Resolves to null when the context chain holds no Activity, such as an
				// application context, and setScreenName then receives a null Activity.
				mActivity = getActivity(context);
				// The check runs asynchronously, so the listener fires after getInstance has
				// already returned.
				FirebaseCrashlytics.getInstance().checkForUnsentReports()
				.addOnCompleteListener(new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(Task<Boolean> task) {
						if (task.isSuccessful()) {
							boolean hasUnsentReports = task.getResult();
							if (hasUnsentReports) {
								FirebaseCrashlytics.getInstance().sendUnsentReports();
							}
						} else {
							Exception exception = task.getException();
						}
					}
				});
			} catch (Exception e) {
			}
		}

		return mInstance; 
	}
	//endregion Singleton Handling

	//region Static Methods
	public static boolean didCrashDuringPreviousExecution() {
		return FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
	}

	public static void setString(String key, String value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void setDouble(String key, double value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void setFloat(String key, float value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void setInt(String key, int value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void setBool(String key, boolean  value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void setUserId(String uid) {
		FirebaseCrashlytics.getInstance().setUserId(uid);
	}

	public static void setScreenName(String screenClass, String screenName) {
		mFirebaseAnalytics.setCurrentScreen(mActivity, screenClass, screenName);
		
	}
	
	public static void logEvent(String eventName) {
		Bundle params = null;
		mFirebaseAnalytics.logEvent(eventName, params);
	}
	
	public static void logCrashlyticsMessage(String message) {
		FirebaseCrashlytics.getInstance().log(message);
	}
	//endregion Static Methods

	//region Private Methods
	static private Activity getActivity (Context context)
	{
		if (context == null) {
			return null;
		}
		else if (context instanceof ContextWrapper)
		{
			if (context instanceof Activity)
			{
				return (Activity) context;
			}
			else
			{
				return getActivity(((ContextWrapper) context).getBaseContext());
			}
		}

		return null;
	}
	//endregion Private Methodss
}
