/*
 * Schedules local notifications, fires their alarms by hand and checks what the receiver does with
 * them. While the game activity is resumed, a fired notification is sent as a local broadcast
 * carrying its extra data, and nothing is shown. Once the activity is paused, each fired
 * notification is shown, and its tap intent carries its own pushId. The test also cancels
 * everything and sets a badge count. Alarms are taken from Robolectric's alarm-manager shadow, and
 * each getNextScheduledAlarm call consumes one alarm.
 */
package com.ea.nimble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ea.gp.easportsufc2.UFCMainActivity;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Local notifications are scheduled, fire through the receiver, and are shown or passed to the game. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

    /**
     * Sixty seconds ahead, safely in the future for the scheduler.
     */
    private static Date inAMinute() {
        return new Date(System.currentTimeMillis() + 60000);
    }

    /** The alarm goes off: Android sends its broadcast to the receiver. */
    private static void fire(Context context, ShadowAlarmManager.ScheduledAlarm alarm) {
        // Calls the receiver directly with the intent saved in the alarm's PendingIntent, which is
        // what Android would deliver when the alarm goes off.
        new NimbleLocalNotificationReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
    }

    /** The pushId that a tap on the shown notification opens the game with. */
    private static String pushIdOpenedBy(NotificationManager manager, String pushId) {
        // Shown notifications are matched by the id pushId.hashCode(), the id under which the
        // receiver posts them.
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (shown.getId() == pushId.hashCode()) {
                // Reads the pushId extra from the notification's content intent, the intent a tap
                // would open the game with.
                return shadowOf(shown.getNotification().contentIntent).getSavedIntent().getStringExtra("pushId");
            }
        }
        // null when no notification with that id is showing.
        return null;
    }

    @Test
    public void scheduledNotificationsFireAndEachOpensWithItsOwnId() {
        EmulatedDevice.useArm64Cpu();
        ActivityController<UFCMainActivity> game = Robolectric.buildActivity(UFCMainActivity.class).setup();
        Context context = game.get().getApplicationContext();
        INimbleLocalNotifications notifications = (INimbleLocalNotifications) Base.getComponent("com.ea.nimble.base.localNotifications");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The default channel already exists after startup, under the user-visible name "Game
        // notifications".
        assertEquals("Game notifications", manager.getNotificationChannel("nimble_default").getName().toString());

        // while the game runs, a fired notification is passed to it
        List<Intent> received = new ArrayList<>();
        // Captures the local broadcast the receiver sends when the game is in the foreground.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, new IntentFilter(NimbleLocalNotificationReceiver.NIMBLE_LOCAL_NOTIFICATION_RECEIVED));
        // A null return means the request was accepted; the map entries travel as extras, so
        // "card" arrives as "main".
        assertNull(notifications.scheduleNotification("Fight night", "Your bout starts", "live", inAMinute(), Map.of("card", "main")));
        fire(context, alarms.getNextScheduledAlarm());
        // Idling the main looper lets the local broadcast reach the receiver registered above.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("main", received.get(0).getStringExtra("card"));
        // While the game is in the foreground, the notification is passed on but not shown.
        assertEquals(0, manager.getActiveNotifications().length);

        // in the background, each is shown and opens the game with its own id
        game.pause();
        assertNull(notifications.scheduleNotification("Fight night", "Your bout starts", "first", inAMinute()));
        // getNextScheduledAlarm removes the alarm it returns, so the next call finds the second
        // notification's alarm.
        fire(context, alarms.getNextScheduledAlarm());
        assertNull(notifications.scheduleNotification("Training", "Your gym is ready", "second", inAMinute()));
        fire(context, alarms.getNextScheduledAlarm());
        assertEquals("first", pushIdOpenedBy(manager, "first"));
        // Two shown notifications each keep their own pushId rather than sharing one.
        assertEquals("second", pushIdOpenedBy(manager, "second"));

        notifications.cancelAllNotifications();
        // Cancelling all notifications also clears their pending alarms.
        assertNull(alarms.peekNextScheduledAlarm());

        assertNull(notifications.setBadgeCount(7, "Fight night", "7 new offers"));
        // The count set above reads back unchanged.
        assertEquals(7, notifications.getBadgeCount());
    }
}
