package csdk.gluads.util.broadcastmanager;

import android.content.IntentFilter;

import java.util.Collection;

/**
 * App-local broadcasts to subscribers; unsubscribe drops every subscriber this manager holds.
 */
public interface IBroadcastManger {
    void subscribe(ISubscriber subscriber, Collection<IntentFilter> filters);

    void unsubscribe();
}
