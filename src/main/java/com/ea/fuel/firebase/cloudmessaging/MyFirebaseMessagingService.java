package com.ea.fuel.firebase.cloudmessaging;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Every callback here only logs. With DEBUG_ENABLED false, received messages and tokens have no
 * effect.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
	// region Constants
	private final static String LOG_TAG = "com.ea.fuel.firebase.cloudmessaging.MyFirebaseMessagingService";
	private final static boolean DEBUG_ENABLED =  false;
	// endregion Constants

	// region Constructors
	public MyFirebaseMessagingService() {
	}
	// endregion Constructors

	// region FirebaseMessagingService override methods
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		logDebug("onMessageReceived");

		logDebug("From: " + remoteMessage.getFrom());

		// Check if message contains a data payload. (This is solely for logging purposes.)
		if (remoteMessage.getData().size() > 0) {
			logDebug("Message data payload: " + remoteMessage.getData());
		}

		// Check if message contains a notification payload. (This is solely for logging purposes.)
		if (remoteMessage.getNotification() != null) {
			logDebug("Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

		// Nothing else is done with the message here.
	}

	// New token is given for the app instance.
	@Override
	public void onNewToken(String token) {
		// The refreshed token is not passed to native code. Only registerForRemoteNotifications
		// does that.
		logDebug("Refreshed token: " + token);
	}
	// endregion FirebaseMessagingService override methods

	// region Private Methods
	private void logDebug(String message) {
		// Callers still build their message strings, including the payload map text, even when
		// nothing is logged.
		if (DEBUG_ENABLED) {
			Log.d(LOG_TAG, message.toString());
		}
	}
	// endregion Private Methods
}
