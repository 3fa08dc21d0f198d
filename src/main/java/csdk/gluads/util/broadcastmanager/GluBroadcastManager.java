/*
 * Wraps each subscriber in one BroadcastReceiver, registers it on LocalBroadcastManager for every
 * filter given, and records it so that unsubscribe can unregister every receiver this instance
 * added. Both methods synchronize on the instance, so calls from different threads cannot
 * interleave on the list.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Subscribers over LocalBroadcastManager, where the ad networks send their broadcasts. Each
 * instance keeps its own receivers, so unsubscribe removes only those.
 */
public class GluBroadcastManager implements IBroadcastManger {
    private final LocalBroadcastManager mLocalBroadcastManager;
    private final List<BroadcastReceiver> mReceivers = new ArrayList<>();

    private GluBroadcastManager(final Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Looks up the androidx class by name, so callers can choose DummyBroadcastManger when the
     * library is not packaged.
     */
    public static boolean isSupported() {
        try {
            Class.forName("androidx.localbroadcastmanager.content.LocalBroadcastManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns a new manager on every call, so separate callers never unregister each other's
     * receivers.
     */
    public static GluBroadcastManager getInstance(final Context context) {
        return new GluBroadcastManager(context);
    }

    @Override
    public synchronized void subscribe(final ISubscriber subscriber, final Collection<IntentFilter> filters) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Hands the subscriber this manager, which it can use to call unsubscribe from
                // within onReceive.
                subscriber.onReceive(GluBroadcastManager.this, intent);
            }
        };
        // An empty filter collection registers nothing, but the receiver is still added to the
        // list.
        for (IntentFilter filter : filters) {
            mLocalBroadcastManager.registerReceiver(receiver, filter);
        }
        mReceivers.add(receiver);
    }

    @Override
    public synchronized void unsubscribe() {
        for (BroadcastReceiver receiver : mReceivers) {
            mLocalBroadcastManager.unregisterReceiver(receiver);
        }
        // After the list is cleared, a second unsubscribe finds nothing to unregister.
        mReceivers.clear();
    }
}
