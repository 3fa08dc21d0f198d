package com.ea.nimble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * <p>BroadcastReceiver for receiving local notifications from Android AlarmManager.</p> 
 * 
 * <p>Generates and launches local notifications and tracks received local notifications.</p>
 */
public class NimbleLocalNotificationReceiver extends BroadcastReceiver {

    /**
     * <p>Name of the broadcast intent sent to pass the local notification objects back into the main app.</p>
     */
    public static final String NIMBLE_LOCAL_NOTIFICATION_RECEIVED = "nimble.notification.localNotificationReceived";
    
    /**
     * <p>Broadcast notification key for tracking2 logging.</p>
     */
    private static final String NOTIFICATION_TRACKING2_LOG_EVENT = "nimble.notification.tracking2.logEvent";
    
	/**
	 * Entry point for the alarm set by NimbleLocalNotificationsImpl.scheduleNotification. Its
	 * extras carry pushId, pnType, the prebuilt Notification and any caller extras.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		handleNewLocalNotification(context, bundle);
	}
	
	/**
	 * <p>Handles new local notifications.</p>
	 * 
	 * 
	 * <p>When NimbleLocalNotificationReceiver gets the input intent, check to see if our main
	 * activity is active or not. If it is active, send a message over the LocalMessaging Service
     * channel NIMBLE_LOCAL_NOTIFICATION_RECEIVED to let the app handle it. If the activity isn't
     * running, we create the notification and let it pop.</p>
	 * <br>
     * @param context The context to use for getting resources and system services.
     * @param extras  Extra data from the notification for basically anything it wants.
	 */
	protected void handleNewLocalNotification(Context context, Bundle extras) {
        // The empty default keeps lnId non-null for the message id and for the hashCode used as
        // the notification id.
        String lnId = extras.getString("pushId", "");
		String targetUrl = extras.getString("deepLinkUrl");
		Intent toLaunch; 
		// A deepLinkUrl extra takes precedence over the launcher activity, and the URL is opened
		// with ACTION_VIEW.
		if (targetUrl != null) {
			toLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
			Log.Helper.LOGI(this, "[handleNewLocalNotification]: Local notification clicked with URL: "+targetUrl);
		} else {
			String notificationTarget = getPushTargetActivity(context);

			Log.Helper.LOGD(this, "[handleNewLocalNotification]: Local notification received with target activity: "+notificationTarget);
		
			try {
				toLaunch = new Intent(context, Class.forName(notificationTarget));
			} catch (ClassNotFoundException e) {
				Log.Helper.LOGD(this, String.format("[handleNewLocalNotification]: Could not launch target activity: %s, exception: %s", notificationTarget, e.toString()));
				// Without a target class, nothing is broadcast or posted for this alarm.
				return;
			}
		}
		toLaunch.putExtras(extras);
		toLaunch.putExtra("PushNotification", "true");
		
		// NEW_TASK is required to start an activity from outside an activity context. CLEAR_TOP
		// brings back an existing instance of the target instead of stacking a new one. The pushId
		// hash is the request code, so each shown notification opens with its own extras.
		toLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent =  PendingIntent.getActivity(context, lnId.hashCode(), toLaunch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // While the app is active no system notification is shown. The app gets the extras through
        // NIMBLE_LOCAL_NOTIFICATION_RECEIVED, after the "received" tracking event.
        if (ApplicationEnvironment.isMainApplicationActive()) {
        	
        	// TrackingV2: Push Notification Received
        	HashMap<String, String> label = new HashMap<String, String> ();
        	label.put("en", "message");
        	Bundle bundle = new Bundle();
        	bundle.putSerializable("core", label);
        	bundle.putString("msg_id", lnId);
        	bundle.putString("type", "pn");
        	bundle.putString("service", "local");
        	bundle.putString("status", "received");
        	bundle.putString("format", "pn");
        	
        	Intent data = new Intent();
        	data.setAction(NOTIFICATION_TRACKING2_LOG_EVENT);
        	data.putExtras(bundle);
        	LocalBroadcastManager.getInstance(ApplicationEnvironment.getComponent().getApplicationContext()).sendBroadcast(data);
        	
            Utility.sendBroadcast(NIMBLE_LOCAL_NOTIFICATION_RECEIVED, extras);
        } else {
            Notification n;
            if (Build.VERSION.SDK_INT >= 33)
            {
                n = extras.getParcelable("notification", Notification.class);
            }
            else
            {
                @SuppressWarnings("deprecation")
                Notification n2 = (Notification) extras.getParcelable("notification");// The typed getParcelable is only available from API 33.
                n = n2;
            }
            if (null != n) {
            	if ( contentIntent != null ) {
            		// This replaces any content intent a customizer set when the notification was
            		// built, so a tap always opens toLaunch.
            		n.contentIntent = contentIntent;
        			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        			// The pushId hash is the notification id, so a repeat of the same pushId
        			// replaces the shown notification instead of adding a second one.
        			notificationManager.notify(lnId.hashCode(), n);
            	} else {
                    Log.Helper.LOGE(this, String.format("[handleNewLocalNotification]: Unable to create PendingIntent"));
            	}
            } else {
                Log.Helper.LOGE(this, String.format("[handleNewLocalNotification]: Unable to create Local Notification"));
            }


        }
	}
    /**
     * Returns the class name of the launcher activity, used when no deepLinkUrl is given.
     */
    protected String getPushTargetActivity(Context context) {
    	Context applicationContext = context.getApplicationContext();
    	// Resolve the class name of the app's launcher activity.
    	return applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName()).resolveActivity(applicationContext.getPackageManager()).getClassName();
    }
}
