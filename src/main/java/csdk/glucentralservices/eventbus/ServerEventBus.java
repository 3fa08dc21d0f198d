/*
 * Keeps all subscribers in one copy-on-write list. subscribe appends to it, unsubscribe removes a
 * subscriber's children before the subscriber and then notifies it, and publish copies the event
 * and hands it to each listed subscriber whose channels hold its channel. The global subscriber is
 * never in the list and has no channels or handler, so it only publishes and parents top-level
 * subscribers. Handlers run inside these loops and may subscribe, unsubscribe or publish, because
 * each loop walks the snapshot it began with.
 */
package csdk.glucentralservices.eventbus;

import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process's event bus. Events are delivered on the publisher's thread, in the order the
 * subscribers subscribed. A token is the subscriber itself.
 */
public class ServerEventBus implements IServerEventBus {
    private static final String TAG = "ServerEventBus";
    private static final String ID_BUS = "@eb";

    private static final ServerEventBus sShared = new ServerEventBus();

    private final Subscriber mGlobal = new Subscriber(null, ID_BUS, Collections.<String>emptySet(), null);
    /**
     * Copy-on-write, so a handler that changes subscriptions during delivery causes no
     * ConcurrentModificationException in the loop that called it.
     */
    private final List<Subscriber> mSubscribers = new CopyOnWriteArrayList<>();

    public static IServerEventBus getShared() {
        return sShared;
    }

    @Override
    public Object subscribe(Object parentToken, String id, Collection<String> channels, IServerEventHandler handler) {
        // The channels are copied, so later changes to the caller's collection do not alter the
        // subscription. A parentToken that is not a Subscriber throws ClassCastException here.
        Subscriber ret = new Subscriber((Subscriber) parentToken, id, new HashSet<>(channels), handler);
        // A subscriber added during a publish is not in that publish's snapshot, so it misses the
        // event being delivered.
        mSubscribers.add(ret);
        return ret;
    }

    @Override
    public void unsubscribe(Object token) {
        // Owned subscribers go first, so none outlives its parent.
        for (Subscriber s : mSubscribers) {
            // Parents are compared by identity, and the recursion walks down the tree: if A owns B
            // and B owns C, unsubscribe(A) removes C, then B, then A, each hearing its own notice.
            if (s.parent == token) {
                unsubscribe(s);
            }
        }
        // remove returns false for a token already removed and for the global token, so a second
        // unsubscribe sends no second notice.
        if (token instanceof Subscriber && mSubscribers.remove(token)) {
            Subscriber s = (Subscriber) token;
            // The notice goes straight to the removed subscriber's handler, though "#me" is not
            // among its channels.
            Map<String, Object> event = new HashMap<>();
            event.put("channel", "#me");
            event.put("action", "unsubscribed");
            event.put("sender", ID_BUS);
            deliver(s, Collections.unmodifiableMap(event));
        }
    }

    @Override
    public void publish(Object token, Map<String, Object> event) {
        // The global token passes though it is not in the list; only it or a listed subscriber
        // reaches the cast below.
        if (token != mGlobal && !mSubscribers.contains(token)) {
            Log.w(TAG, "Event dropped, its publisher is not subscribed: " + event);
            return;
        }
        Subscriber sender = (Subscriber) token;
        // Events may be read-only maps: the copy gets the publisher's id when it names no sender.
        Map<String, Object> copy = new HashMap<>(event);
        // Example: {channel:"x"} published by subscriber "@foo" arrives with sender "@foo"; from
        // the global token it arrives with sender "@eb".
        if (copy.get("sender") == null) {
            copy.put("sender", sender.id);
        }
        copy = Collections.unmodifiableMap(copy);
        Object channel = copy.get("channel");
        for (Subscriber s : mSubscribers) {
            // A subscriber removed by an earlier handler hears no more.
            if (s.channels.contains(channel) && mSubscribers.contains(s)) {
                deliver(s, copy);
            }
        }
    }

    @Override
    public Object globalToken() {
        return mGlobal;
    }

    private void deliver(Subscriber s, Map<String, Object> event) {
        // Only the global subscriber is built here with no handler, but any subscriber given a
        // null handler is skipped the same way.
        if (s.handler == null) {
            return;
        }
        try {
            s.handler.handleEvent(this, s, s.id, event);
        } catch (Exception e) {
            Log.w(TAG, s.id + " failed to handle " + event, e);
        }
    }

    private static class Subscriber {
        final Subscriber parent;
        final String id;
        final Set<String> channels;
        final IServerEventHandler handler;

        Subscriber(Subscriber parent, String id, Set<String> channels, IServerEventHandler handler) {
            this.parent = parent;
            this.id = id;
            this.channels = channels;
            this.handler = handler;
        }
    }
}
