package com.ea.fuel.firebase.cloudmessaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.components.GameComponent;

/**
 * Forwards the launching intent and any later intents to CloudMessagingManager, so their
 * notification extras are captured.
 */
public class CloudMessagingComponent extends GameComponent {
	// region Constants
	private final static String LOG_TAG = "com.ea.fuel.firebase.cloudmessaging.CloudMessagingComponent";
	private final static boolean DEBUG_ENABLED = false;
	// endregion Constants

	// region Members
	// endregion Members

	// region Singleton Creation
	private static CloudMessagingComponent s_instance = null;

	/**
	 * Created on the first call; there is no locking.
	 */
	public static CloudMessagingComponent getInstance() {
		if (s_instance == null) {
			s_instance = new CloudMessagingComponent();
		}

		return s_instance;
	}
	// endregion Singleton Creation

	// region Constructors
	private CloudMessagingComponent() {
	}
	// endregion Constructors

	// region GameComponent override methods
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		logDebug("onCreate");

		// Each handled intent replaces the previously stored notification data, even when it
		// carries none.
		CloudMessagingManager.handleIntent(activity.getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		logDebug("onNewIntent");

		super.onNewIntent(intent);

		CloudMessagingManager.handleIntent(intent);
	}
	// endregion GameComponent override methods

	// region Methods
	// endregion Methods

	// region Private Methods
	private static void logDebug(String message) {
		// DEBUG_ENABLED is a compile-time false, so nothing is logged here.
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
