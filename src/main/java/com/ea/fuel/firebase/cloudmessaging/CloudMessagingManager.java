/*
 * Gathers notification payload values from intents and passes the FCM registration token to native
 * code. handleIntent resets the shared s_notificationData string, copies matching extras into a
 * JSON object and stores its text for getNotificationData to read. registerForRemoteNotifications
 * turns auto-init on if needed, and hands the token over only when the token request succeeds.
 */
package com.ea.fuel.firebase.cloudmessaging;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Set;

public class CloudMessagingManager {
	// region Constants
	private final static String LOG_TAG = "com.ea.fuel.firebase.cloudmessaging.CloudMessagingManager";
	private final static boolean DEBUG_ENABLED = false;

	private final static String DATA_PREFIX = "fuel.fcm";
	// endregion Constants

	// region Members
	private static String s_notificationData = "";
	// endregion Members

	// region Methods
	public static String getNotificationData() {
		return s_notificationData;
	}

	public static void setNotificationData(String notificationData) {
		s_notificationData = notificationData;
	}

	public static void registerForRemoteNotifications() {
		logDebug("registerForRemoteNotifications");

		FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
		if (!firebaseMessaging.isAutoInitEnabled()) {
			firebaseMessaging.setAutoInitEnabled(true);
		}

		// The token arrives asynchronously, so the native callback runs later and never runs on
		// failure.
		firebaseMessaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					logDebug("Fetching FCM registration token failed", task.getException());

					return;
				}

				// Get token
				String token = task.getResult();
				logDebug("Successfully retrieved FCM cloud messaging token: " + token);

				NativeOnRegisteredForRemoteNotifications(token);
			}
		});
	}

	public static void handleIntent(Intent intent) {
		logDebug("handleIntent");

		// Clearing first means an intent without matching extras also drops the payload kept from
		// an earlier intent.
		s_notificationData = "";
		String key;
		String value;

		if (intent != null) {
			if (intent.getExtras() != null) {
				JSONObject notificationData = new JSONObject();

				Set<String> keys = intent.getExtras().keySet();
				Iterator<String> iterator = keys.iterator();

				while (iterator.hasNext()) {
					key = iterator.next();

					// contains matches the prefix anywhere in the key, so "x.fuel.fcm.id" is kept
					// as well as "fuel.fcm.id".
					if (key.contains(DATA_PREFIX)) {
						// getString yields null for an extra whose value is not a String, and
						// JSONObject.put with a null value removes that key, so such extras never
						// reach the JSON.
						value = intent.getExtras().getString(key);
						logDebug("  key: " + key + ", value: " + value);

						try {
							notificationData.put(key, value);
						} catch (JSONException e) {
						}
					}
				}

				// When nothing matched, the string stays empty rather than "{}".
				if (notificationData.length() > 0) {
					s_notificationData = notificationData.toString();
				}
			}
		}
	}
	// endregion Methods

	// region Native Methods
	public static native void NativeOnRegisteredForRemoteNotifications(String deviceToken);
	// endregion Native Methods

	// region Private Methods
	private static void logDebug(String message) {
		if (DEBUG_ENABLED) {
			Log.d(LOG_TAG, message.toString());
		}
	}

	private static void logDebug(String message, Throwable ex) {
		if (DEBUG_ENABLED) {
			Log.w(LOG_TAG, message.toString());
			if (ex != null) {
				Log.w(LOG_TAG, Log.getStackTraceString(ex));
			}
		}
	}
	// endregion Private Methods
}
