/*
 * Schedules local notifications as AlarmManager alarms that later deliver a prebuilt Notification
 * to NimbleLocalNotificationReceiver, and keeps a persisted map from each scheduled pushId to its
 * fire date. restore() has to run first: it is the only place m_notificationMap is assigned, it
 * loads the enabled flag, and on Android O and later it creates the default channel that
 * scheduling falls back to. scheduleNotification builds the Notification, records it in the map
 * and registers a broadcast PendingIntent whose request code is the pushId hash;
 * cancelNotification finds that PendingIntent again by the same hash. The badge count goes either
 * to an app-supplied provider or to one hidden notification with a fixed id. Each schedule and
 * each successful cancel also sends a tracking event over LocalBroadcastManager.
 */
package com.ea.nimble;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NimbleLocalNotificationsImpl extends Component implements
		INimbleLocalNotifications {

	private static final String PERSISTENCE_ENABLED_KEY = "enabled";
	private static final String PERSISTENCE_NOTIFICATION_MAP_KEY = "map";

	/**
	 * Both hooks are static, so a customizer or provider set on one instance applies to every
	 * instance and stays until it is replaced.
	 */
	private static INimbleLocalNotificationCustomizer m_notificationCustomizer = null;
	private static INimbleBadgeProvider m_badgeProvider = null;
	/**
	 * Persisted under PERSISTENCE_NOTIFICATION_MAP_KEY after every change. restore() drops past
	 * entries, and cancelAllNotifications walks these keys to know what to cancel.
	 */
	private HashMap<String, Date> m_notificationMap;

	private boolean m_enabled = true;
	
	/**
	 * Its hashCode is used as the notification id and PendingIntent request code of the badge
	 * notification, and getBadgeCount searches for the same id.
	 */
	private static final String BADGE_ID = "Nimble_BadgeNotification";

	/**
	 * <p>Broadcast notification key for tracking2 logging.</p>
	 */
	private static final String NOTIFICATION_TRACKING2_LOG_EVENT = "nimble.notification.tracking2.logEvent";

	@Override
	public String getComponentId() {
		return "com.ea.nimble.base.localNotifications";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void restore() {
		Log.Helper.LOGPUBLICFUNC(this);

		Persistence persistence = PersistenceService
				.getPersistenceForNimbleComponent(this.getComponentId(),
						Persistence.Storage.CACHE);

		if (persistence.hasKey(PERSISTENCE_ENABLED_KEY)) {
			m_enabled = persistence.getBoolValue(PERSISTENCE_ENABLED_KEY);
		} else {
			m_enabled = true;
		}

		if (persistence.hasKey(PERSISTENCE_NOTIFICATION_MAP_KEY)) {
			// Unchecked cast: the stored value is taken to be the map that saveNotificationMap
			// wrote.
			m_notificationMap = (HashMap<String, Date>) persistence
					.getValue(PERSISTENCE_NOTIFICATION_MAP_KEY);

			// Trim out all the expired notifications, then resave
			Iterator<String> itor = m_notificationMap.keySet().iterator();
			// Entries dated before now are removed. An entry due one minute ago is dropped, while
			// one due one minute from now stays. Iterator.remove is used because removing through
			// the map during iteration would throw ConcurrentModificationException.
			Date now = new Date();
			while (itor.hasNext()) {
				String key = itor.next();
				Date date = m_notificationMap.get(key);
				if (date.before(now)) {
					Log.Helper
							.LOGV(this,
									"restore(): Removed notification list key "
											+ key
											+ " from map because its date ("
											+ date + ") is in the past!");
					itor.remove();
				}
			}
			// Resaves so the stored map matches the trimmed one.
			saveNotificationMap();
		} else {
			m_notificationMap = new HashMap<String, Date>();
		}

		final Context context = ApplicationEnvironment.getComponent()
				.getApplicationContext();
		// If the SDK is O or higher, make sure there's a channel setup
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// When an app channel id is configured, no channel is created here, and
			// scheduleNotification and setBadgeCount post to the configured id as given.
			if (!NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id")) {
				String channelName = "Default";
				if (NimbleApplicationConfiguration.configValueExists("com.ea.nimble.pushtng.channel.name")) {
					// The config value is a string resource id, resolved through the app resources
					// into the visible channel name.
					int channelNameValue = NimbleApplicationConfiguration.getConfigValueAsInt("com.ea.nimble.pushtng.channel.name");
					channelName = context.getResources().getString(channelNameValue);
				}
				// This id must match the "nimble_default" fallback in scheduleNotification and
				// setBadgeCount, or notifications would target a channel that does not exist.
				NotificationChannel channel = new NotificationChannel("nimble_default",
						channelName, NotificationManager.IMPORTANCE_DEFAULT);
				
				if (NimbleApplicationConfiguration.configValueExists("com.ea.nimble.pushtng.channel.description")) {
					int channelDescriptionValue = NimbleApplicationConfiguration.getConfigValueAsInt("com.ea.nimble.pushtng.channel.description");
					channel.setDescription(context.getResources().getString(channelDescriptionValue));
				}
				
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	@Override
	public Error scheduleNotification(String title, String message,
			String pushId, Date fireDate) {
		return scheduleNotification(title, message, pushId, fireDate, null);
	}

	@Override
	public Error scheduleNotification(String title, String message,
			String pushId, Date fireDate, Map<String, String> extraData) {
		
		Log.Helper.LOGPUBLICFUNC(this);
		Date timeNow = new Date();

		// A disabled component returns null, the same as success, so callers cannot tell from the
		// return value that nothing was scheduled.
		if (!m_enabled) {
			Log.Helper
					.LOGD(this,
							"scheduleNotification(): Local Notifications are not enabled!");
			return null;
		}

			Log.Helper.LOGD(this,
					"[scheduleNotification] Notification requested with: "
							+ "\n- Title       : %s"
							+ "\n- Message     : %s"
							+ "\n- ID          : %s"
							+ "\n- Date        : %s"
							+ "\n- Extras      : %s",
					title, message, pushId, fireDate.toString(),
					String.valueOf(extraData));
			if (!Utility.validString(title)) {
				Log.Helper.LOGE(this, "scheduleNotification(): Invalid title");
				return new Error(Error.Code.INVALID_ARGUMENT, "Invalid title");
			} else if (!Utility.validString(message)) {
				Log.Helper.LOGE(this, "scheduleNotification(): Invalid message");
				return new Error(Error.Code.INVALID_ARGUMENT, "Invalid message");
			} else if (fireDate.before(timeNow)) {
				Log.Helper.LOGE(this, "scheduleNotification(): Expired date");
				return new Error(Error.Code.INVALID_ARGUMENT, "Expired date");
			}

			if (Utility.validString(pushId) != true) {
				// A missing id becomes "auto_" plus the current epoch milliseconds. That generated
				// id is used for the map, the extras and the request code alike.
				pushId = "auto_" + timeNow.getTime();
			}

			final Context context = ApplicationEnvironment.getComponent()
					.getApplicationContext();

			// Get app resources
			Resources appRes = ApplicationEnvironment.getComponent()
					.getApplicationContext().getResources();
			String appPackageName = ApplicationEnvironment.getComponent()
					.getApplicationContext().getPackageName();

			Intent notificationIntent = new Intent(context,
					NimbleLocalNotificationReceiver.class);
			if (extraData != null) {
				Set<String> keys = extraData.keySet();

				for (String i : keys) {
					// Reserved keys are reported but still copied; they are overwritten below
					switch (i) {
					case "pushId":
					case "pnType":
					case "notification": {
						Log.Helper.LOGE(this,
								"scheduleNotification(): Cannot use extra with key : "
										+ i);
						break;
					}
					default:
						break;
					}

					// Every extra, including a reserved one, is stored as a String extra. The
					// receiver later copies these onto the launch intent.
					notificationIntent.putExtra(i, extraData.get(i));
				}
			}

			Notification notification;
			// On O and later the channel-aware Notification.Builder is used. Older releases use
			// NotificationCompat.Builder without a channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelID;
				if (NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id")) {
					channelID = NimbleApplicationConfiguration.getConfigValueAsString("com.ea.nimble.NimbleLocalNotifications.channel.id");
				} else {
					channelID = "nimble_default";
				}
				Notification.Builder builder = new Notification.Builder(
						context, channelID).setContentTitle(title)
						.setContentText(message)
						.setStyle(
								new Notification.BigTextStyle()
										.bigText(message)).setAutoCancel(true);

				// If the icon lookup throws, the method returns before anything is stored or
				// scheduled, so no map entry or alarm exists for this id.
				try {
					int id = appRes.getIdentifier("pn_icon", "drawable",
							appPackageName);
					builder.setSmallIcon(id);
				} catch (Exception e) {
					Log.Helper
							.LOGE(this,
									"scheduleNotification(): Not scheduled. Unable to set application icon due to exception: "
											+ e);
					return new Error(Error.Code.SYSTEM_UNEXPECTED,
							"Unable to get pn_icon");
				}

				// The customizer receives only the caller's extras, because pushId, pnType and
				// notification are added afterwards. It can change the builder before build().
				if (m_notificationCustomizer != null) {
					m_notificationCustomizer.customizeLocalNotification(
							builder, notificationIntent.getExtras());
				}

				notification = builder.build();
			} else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						context)
						.setContentTitle(title)
						.setContentText(message)
						.setStyle(
								new NotificationCompat.BigTextStyle()
										.bigText(message)).setAutoCancel(true);

				try {
					int id = appRes.getIdentifier("pn_icon", "drawable",
							appPackageName);
					builder.setSmallIcon(id);
				} catch (Exception e) {
					Log.Helper
							.LOGE(this,
									"scheduleNotification(): Not scheduled. Unable to set application icon due to exception: "
											+ e);
					return new Error(Error.Code.SYSTEM_UNEXPECTED,
							"Unable to get pn_icon");
				}

				if (m_notificationCustomizer != null) {
					m_notificationCustomizer.customizeLocalNotification(
							builder, notificationIntent.getExtras());
				}

				notification = builder.build();
			}

			// save pushId and fireDate
			m_notificationMap.put(pushId, fireDate);
			saveNotificationMap();

			// construct and launch an Intent
			notificationIntent.putExtra("notification", notification);
			notificationIntent.putExtra("pushId", pushId);
			notificationIntent.putExtra("pnType", "local");

			int pendingIntentId = 0;
			if (pushId != null) {
				// pushId is always non-empty here because of the earlier fallback. Intent matching
				// ignores extras, so this request code is what separates one scheduled alarm from
				// another. FLAG_UPDATE_CURRENT lets a reschedule under the same id replace the
				// extras of the existing PendingIntent.
				pendingIntentId = pushId.hashCode();
			}
			PendingIntent contentIntent = PendingIntent.getBroadcast(context,
					pendingIntentId, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_IMMUTABLE); 

			// calculate the next execution time
			long delta = fireDate.getTime() - timeNow.getTime();

			// schedule the next execution time
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// The delta is taken from timeNow at method entry and added to the current clock, so
			// the trigger lands later than fireDate by the time spent building. For example, 20 ms
			// of work makes it fire 20 ms after fireDate. Setting an alarm with an equal
			// PendingIntent replaces the earlier alarm, and RTC_WAKEUP wakes the device.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System
					.currentTimeMillis() + delta, contentIntent);

			// TrackingV2: Push Notification Started
			HashMap<String, String> label = new HashMap<String, String>();
			label.put("en", "message");
			Bundle bundle = new Bundle();
			bundle.putSerializable("core", label);
			bundle.putString("msg_id", pushId);
			bundle.putString("type", "pn");
			bundle.putString("service", "local");
			bundle.putString("status", "started");
			bundle.putString("format", "pn");
			
			Intent data = new Intent();
			data.setAction(NOTIFICATION_TRACKING2_LOG_EVENT);
			data.putExtras(bundle);
			LocalBroadcastManager.getInstance(
					ApplicationEnvironment.getComponent()
							.getApplicationContext()).sendBroadcast(data);


		return null;
	}

	@Override
	public void cancelAllNotifications() {
		// A copy is iterated because each cancelNotification call removes its key from
		// m_notificationMap.
		@SuppressWarnings("unchecked")
		HashMap<String, Date> ids = (HashMap<String, Date>) m_notificationMap
				.clone();
		for (String id : ids.keySet()) {
			cancelNotification(id);
		}
	}

	@Override
	public void cancelNotification(String pushId) {
		final Context context = ApplicationEnvironment.getComponent()
				.getApplicationContext();

		// An Intent without extras still matches the scheduled one, because matching ignores
		// extras; only the receiver component and the request code have to agree. FLAG_NO_CREATE
		// returns null instead of creating a new PendingIntent.
		Intent i = new Intent(context, NimbleLocalNotificationReceiver.class);
		PendingIntent intent = PendingIntent.getBroadcast(context,
				pushId.hashCode(), i, PendingIntent.FLAG_NO_CREATE
						| PendingIntent.FLAG_IMMUTABLE);

		// When no PendingIntent exists, the map entry is left in place and no "canceled" event is
		// sent.
		if (intent == null) {
			Log.Helper.LOGD(this, "cancelNotification(%s): Not found", pushId);
			return;
		}

		// Cancelling the PendingIntent and also removing the alarm from AlarmManager keeps a stale
		// alarm from firing.
		intent.cancel();
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(intent);

		m_notificationMap.remove(pushId);
		saveNotificationMap();

		Log.Helper.LOGD(this, "cancelNotification(%s): Successfully canceled",
				pushId);

		// TrackingV2: Push Notification Canceled
		HashMap<String, String> label = new HashMap<String, String>();
		label.put("en", "message");
		Bundle bundle = new Bundle();
		bundle.putSerializable("core", label);
		bundle.putString("msg_id", pushId);
		bundle.putString("type", "pn");
		bundle.putString("service", "local");
		bundle.putString("status", "canceled");
		bundle.putString("format", "pn");
		
		
		Intent data = new Intent();
		data.setAction(NOTIFICATION_TRACKING2_LOG_EVENT);
		data.putExtras(bundle);
		LocalBroadcastManager.getInstance(
				ApplicationEnvironment.getComponent()
						.getApplicationContext())
				.sendBroadcast(data);

	}

	@Override
	public void setEnabled(boolean enable) {
		// Only a real change is persisted. Both enabling and disabling then cancel everything in
		// the map.
		if (m_enabled != enable) {
			m_enabled = enable;
			Persistence persistence = PersistenceService
					.getPersistenceForNimbleComponent(this.getComponentId(),
							Persistence.Storage.CACHE);
			persistence.setValue(PERSISTENCE_ENABLED_KEY, m_enabled);
			persistence.synchronize();

			// Cancel all existing notifications whenever the setting changes.
			cancelAllNotifications();
		}
	}

	@Override
	public boolean isEnabled() {
		return m_enabled;
	}

	@Override
	public void setCustomizer(INimbleLocalNotificationCustomizer customizer) {
		Log.Helper.LOGPUBLICFUNC(this);
		m_notificationCustomizer = customizer;
	}

	@Override
	public void setBadgeProvider(INimbleBadgeProvider provider) {
		Log.Helper.LOGPUBLICFUNC(this);
		m_badgeProvider = provider;
	}

	@Override
	public Error setBadgeCount(int badgeCount, String title, String message) {
		Log.Helper.LOGPUBLICFUNC(this);
		
		if (m_enabled) {
			// A registered provider takes over completely, and none of the checks below apply to
			// it.
			if (m_badgeProvider != null) {
				return m_badgeProvider.setBadgeCount(badgeCount, title, message);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final Context context = ApplicationEnvironment.getComponent()
						.getApplicationContext();
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				// Get app resources
				Resources appRes = ApplicationEnvironment.getComponent()
						.getApplicationContext().getResources();
				String appPackageName = ApplicationEnvironment.getComponent()
						.getApplicationContext().getPackageName();

				// Zero removes the badge notification before title and message are validated. So
				// setBadgeCount(0, null, null) succeeds, while a count of 5 with an empty title
				// returns INVALID_ARGUMENT.
				if (badgeCount == 0) {
					notificationManager.cancel(BADGE_ID.hashCode());
					return null;
				} else if (badgeCount < 0 || badgeCount > 999999) {
					String error = "setBadgeCount(): Badge count " + badgeCount + "outside [0-999999] range";
					Log.Helper.LOGE(this, error);
					return new Error(Error.Code.INVALID_ARGUMENT, error);
				} else if (Utility.validString(title) != true) {
					Log.Helper.LOGE(this, "setBadgeCount(): Invalid title");
					return new Error(Error.Code.INVALID_ARGUMENT, "Invalid title");
				} else if (Utility.validString(message) != true) {
					Log.Helper.LOGE(this, "setBadgeCount(): Invalid message");
					return new Error(Error.Code.INVALID_ARGUMENT, "Invalid message");
				}

				String channelID;
				if (NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id")) {
					channelID = NimbleApplicationConfiguration.getConfigValueAsString("com.ea.nimble.NimbleLocalNotifications.channel.id");
				} else {
					channelID = "nimble_default";
				}
				// setNumber stores the count that getBadgeCount reads back. VISIBILITY_SECRET
				// keeps the notification off the lock screen.
				Notification.Builder builder = new Notification.Builder(
						context, channelID).setContentTitle(title)
						.setContentText(message).setAutoCancel(true)
						.setNumber(badgeCount)
						.setVisibility(Notification.VISIBILITY_SECRET);

				try {
					int id = appRes.getIdentifier("pn_icon", "drawable",
							appPackageName);
					builder.setSmallIcon(id);
				} catch (Exception e) {
					Log.Helper
							.LOGE(this,
									"setBadgeCount(): Unable to set application icon due to exception: "
											+ e);
					return new Error(Error.Code.SYSTEM_UNEXPECTED,
							"Unable to get pn_icon");
				}
				Notification notification = builder.build();
				

				final Context applicationContext = context.getApplicationContext();
				// Resolve the class name of the app's launcher activity.
				String notificationTarget = applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName()).resolveActivity(applicationContext.getPackageManager()).getClassName(); 
				Intent toLaunch;
				try {
					toLaunch = new Intent(context, Class.forName(notificationTarget));
				} catch (ClassNotFoundException e) {
					String error = String.format("setBadgeCount(): Could not launch target activity: %s, exception: %s", notificationTarget, e);
					Log.Helper.LOGE(this, error);
					return new Error(Error.Code.SYSTEM_UNEXPECTED, error);
				}
				
				toLaunch.putExtra("pushId", BADGE_ID);
				toLaunch.putExtra("pnType", "local");
				toLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent contentIntent =  PendingIntent.getActivity(context, BADGE_ID.hashCode(), toLaunch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

				if (null != notification) {
					if (null != contentIntent) {
						notification.contentIntent = contentIntent;
						// The fixed id makes each call replace the previous badge notification
						// instead of adding another one.
						notificationManager.notify(BADGE_ID.hashCode(), notification);
						return null;
					} else {
						String err = "setBadgeCount(): Unable to create PendingIntent";
						Log.Helper.LOGE(this, err);
						return new Error(Error.Code.NOT_AVAILABLE, err);
					}
				}
				else {
					String err = "setBadgeCount(): Unable to create Local Notification";
					Log.Helper.LOGE(this, err);
					return new Error(Error.Code.NOT_AVAILABLE, err);
				}
			} else {
				String err = "setBadgeCount(): Unsupported Android version, unable to set badge count";
				Log.Helper.LOGE(this, err);
				return new Error(Error.Code.UNSUPPORTED, err);
			}
		} else {
			String err = "setBadgeCount(): Local notifications are disabled, unable to set badge count";
			Log.Helper.LOGE(this, err);
			return new Error(Error.Code.NOT_AVAILABLE, err);
		}
	}

	@Override
	public int getBadgeCount() {
		Log.Helper.LOGPUBLICFUNC(this);

		// With a provider the count comes from it. Otherwise the count is read from the active
		// badge notification, and it is 0 when that notification is absent. For example, after
		// setBadgeCount(5, ...) this returns 5 until the notification is dismissed or tapped,
		// since it auto-cancels.
		if (m_badgeProvider != null) {
			return m_badgeProvider.getBadgeCount();
		}

		int badgeCount = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) ApplicationEnvironment
					.getComponent()
					.getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);

			StatusBarNotification[] activeNotifications = notificationManager
					.getActiveNotifications();
			for (int i = 0; i < activeNotifications.length; i++) {
				StatusBarNotification notificationItem = activeNotifications[i];
				int id = notificationItem.getId();
				if (id == BADGE_ID.hashCode()) {
					badgeCount = notificationItem.getNotification().number;
					break;
				}
			}
		} else {
			Log.Helper
					.LOGE(this,
							"getBadgeCount(): Unsupported Android version, unable to get badge count");
		}

		return badgeCount;
	}

	// helpers
	private void saveNotificationMap() {
		// The whole map is written and synchronized each time, so the stored copy always mirrors
		// m_notificationMap after a schedule, a cancel or a restore trim.
		Persistence persistence = PersistenceService
				.getPersistenceForNimbleComponent(this.getComponentId(),
						Persistence.Storage.CACHE);
		persistence.setValue(PERSISTENCE_NOTIFICATION_MAP_KEY,
				m_notificationMap);
		persistence.synchronize();
	}
}
