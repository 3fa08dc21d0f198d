package csdk.gluads.util.broadcastmanager;

import android.content.IntentFilter;

import java.util.Collection;

/**
 * Used where local broadcasts are not available: subscribers never hear anything.
 */
public class DummyBroadcastManger implements IBroadcastManger {
    public static final DummyBroadcastManger INSTANCE = new DummyBroadcastManger();

    @Override
    public void subscribe(ISubscriber subscriber, Collection<IntentFilter> filters) {
    }

    @Override
    public void unsubscribe() {
    }
}
