/*
 * Schedules and cancels local notifications by push id, turns them on or off, and handles badge
 * counts. A customizer may alter each notification, and a badge provider may keep the count
 * instead. Scheduling and badge-setting return an Error.
 */
package com.ea.nimble;

import java.util.Date;
import java.util.Map;

public interface INimbleLocalNotifications {
    Error scheduleNotification(String title, String message, String pushId, Date fireDate);

    Error scheduleNotification(String title, String message, String pushId, Date fireDate, Map<String, String> extraData);

    void cancelAllNotifications();

    void cancelNotification(String pushId);

    void setEnabled(boolean enable);

    boolean isEnabled();

    void setCustomizer(INimbleLocalNotificationCustomizer customizer);

    void setBadgeProvider(INimbleBadgeProvider provider);

    Error setBadgeCount(int badgeCount, String title, String message);

    int getBadgeCount();
}
