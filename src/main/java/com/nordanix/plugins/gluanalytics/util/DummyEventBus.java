package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

/**
 * The bus used when local broadcasts are not packaged: nothing is delivered.
 */
public class DummyEventBus implements EventBus {
    public static final EventBus INSTANCE = new DummyEventBus();

    private DummyEventBus() {
    }

    @Override
    public void subscribe(UUID key, Subscriber subscriber, Iterable<IntentFilter> intentFilters) {
    }

    @Override
    public void unsubscribe(UUID key) {
    }

    @Override
    public void publish(Intent intent) {
    }
}
