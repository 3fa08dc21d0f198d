package com.ea.nimble;

import android.app.Notification;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/** Lets the app change a local notification before it is built; extras are the caller's extras. */
public interface INimbleLocalNotificationCustomizer {
    void customizeLocalNotification(Notification.Builder builder, Bundle extras);

    void customizeLocalNotification(NotificationCompat.Builder builder, Bundle extras);
}
