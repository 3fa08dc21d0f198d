/*
 * Exercises the refusals of the local-notification component. An empty title, a past date and a
 * negative badge count each come back as an error object, and none schedules an alarm. A valid
 * notification is then scheduled and notifications are disabled. While disabled, no alarm is
 * pending, scheduling returns null but sets no alarm, and badge requests report NOT_AVAILABLE.
 * Errors are matched by their toString text, so the checks depend on the code or message appearing
 * there.
 */
package com.ea.nimble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.ea.gp.easportsufc2.UFCMainActivity;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/** Local notifications' error paths: invalid requests are refused, and disabled notifications schedule nothing. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationErrorsTest {

    /**
     * Sixty seconds ahead, so the date cannot count as expired while the test runs.
     */
    private static Date inAMinute() {
        return new Date(System.currentTimeMillis() + 60000);
    }

    @Test
    public void invalidRequestsAreRefusedAndDisablingCancels() {
        EmulatedDevice.useArm64Cpu();
        Context context = Robolectric.buildActivity(UFCMainActivity.class).setup().get().getApplicationContext();
        INimbleLocalNotifications notifications = (INimbleLocalNotifications) Base.getComponent("com.ea.nimble.base.localNotifications");
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

        assertTrue(notifications.scheduleNotification("", "Message", "a", inAMinute()).toString().contains("INVALID_ARGUMENT"));
        // Date(0) is the epoch, a date that is always past.
        assertTrue(notifications.scheduleNotification("Title", "Message", "a", new Date(0)).toString().contains("Expired date"));
        assertTrue(notifications.setBadgeCount(-1, "Title", "Message").toString().contains("INVALID_ARGUMENT"));
        // None of the three refused calls left an alarm behind.
        assertNull(alarms.peekNextScheduledAlarm());

        assertNull(notifications.scheduleNotification("Title", "Message", "a", inAMinute()));
        notifications.setEnabled(false);
        // With the notification from two lines up pending, an empty alarm queue here shows that
        // disabling removes it.
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(notifications.scheduleNotification("Title", "Message", "b", inAMinute()));
        assertNull(alarms.peekNextScheduledAlarm());
        // Badge counts are refused with NOT_AVAILABLE while notifications are off, unlike the null
        // success seen elsewhere.
        assertTrue(notifications.setBadgeCount(1, "Title", "Message").toString().contains("NOT_AVAILABLE"));
        // Restores the enabled setting this test changed.
        notifications.setEnabled(true);
    }
}
