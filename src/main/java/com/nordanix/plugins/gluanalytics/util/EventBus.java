package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

/**
 * An in-process broadcast bus: subscribers are keyed, and receive the intents that match their filters.
 */
public interface EventBus {
    void subscribe(UUID key, Subscriber subscriber, Iterable<IntentFilter> intentFilters);

    void unsubscribe(UUID key);

    void publish(Intent intent);
}
