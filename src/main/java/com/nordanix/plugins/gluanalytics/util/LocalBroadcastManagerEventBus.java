/*
 * Implements EventBus over LocalBroadcastManager, which delivers Intents only inside this app's
 * process. getInstance lazily creates one shared instance. subscribe wraps each Subscriber in a
 * SubscriberAdapter receiver, records it under its UUID and registers it for every filter given;
 * unsubscribe removes and unregisters it. The adapter holds its subscriber weakly and unsubscribes
 * its own key once that subscriber has been garbage-collected.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LocalBroadcastManagerEventBus implements EventBus {

    private final LocalBroadcastManager mLbm;
    /**
     * Maps each subscription key to its single receiver; every access holds this object's lock.
     */
    private final Map<UUID, BroadcastReceiver> mReceivers;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile EventBus sInstance;

    private LocalBroadcastManagerEventBus(final Context context) {

        mLbm = LocalBroadcastManager.getInstance(context);
        mReceivers = new HashMap<UUID, BroadcastReceiver>();
    }

    public static EventBus getInstance(final Context context) {

        Common.require(context != null, "context can't be null.");

        // Only the context from the first call is used; later calls return the existing instance
        // whatever context they pass.
        if (sInstance == null) {
            synchronized(LocalBroadcastManagerEventBus.class) {
                if (sInstance == null) {
                    sInstance = new LocalBroadcastManagerEventBus(context);
                }
            }
        }

        return sInstance;
    }

    public static boolean isSupported() {

        try {
            // Touching the class forces it to load; without the androidx dependency this throws
            // NoClassDefFoundError, and the method returns false.
            LocalBroadcastManager.class.getName();
            return true;
        }
        catch (NoClassDefFoundError ex) {
            return false;
        }
    }

    @Override
    public void subscribe(final UUID key, final Subscriber weakSubscriber, Iterable<IntentFilter> intentFilters) {

        Common.require(key != null, "key can't be null.");
        Common.require(weakSubscriber != null, "weakSubscriber can't be null.");
        Common.require(intentFilters != null, "filters can't be null.");

        // Subscribing again with the same key first drops the old receiver, so a key never has two
        // receivers registered.
        unsubscribe(key);

        final BroadcastReceiver newReceiver = new SubscriberAdapter(key, weakSubscriber);

        synchronized(this) {
            mReceivers.put(key, newReceiver);
        }

        for (final IntentFilter filter : intentFilters) {
            // The same receiver is registered once per filter, and a single unregisterReceiver
            // call later removes it from all of them.
            mLbm.registerReceiver(newReceiver, filter);
        }
    }

    @Override
    public void unsubscribe(final UUID key) {

        Common.require(key != null, "key can't be null.");

        BroadcastReceiver oldReceiver;

        synchronized(this) {
            oldReceiver = mReceivers.remove(key);
        }

        if (oldReceiver != null) {
            mLbm.unregisterReceiver(oldReceiver);
        }
    }

    @Override
    public void publish(Intent intent) {

        Common.require(intent != null, "intent can't be null.");
        // sendBroadcast queues the intent and returns; receivers run later on the main thread.
        mLbm.sendBroadcast(intent);
    }

    private class SubscriberAdapter extends BroadcastReceiver {

        private final UUID mKey;
        private final Reference<Subscriber> mSubscriber;

        public SubscriberAdapter(final UUID key, final Subscriber subscriber) {

            mKey = key;
            mSubscriber = new WeakReference<Subscriber>(subscriber);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // A cleared weak reference means the subscriber was collected, so the adapter
            // unregisters itself and stops receiving broadcasts.
            final Subscriber subscriber = mSubscriber.get();

            if (subscriber != null) {
                subscriber.onReceive(LocalBroadcastManagerEventBus.this, intent);
            }
            else {
                unsubscribe(mKey);
            }
        }
    }
}
