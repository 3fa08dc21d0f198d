/*
 * Provides the SDK's publish/subscribe facade and the event record that travels over it. SHARED
 * wraps the central-services server bus when its classes load. Otherwise it is the disconnected
 * bus, whose subscribe only reports an immediate "unsubscribed" event and whose publish and
 * unsubscribe do nothing. Event exposes its four fields as a read-only Map, so it can be handed
 * straight to the server bus, and RealEventBus rebuilds an Event from each incoming map before
 * calling the handler. Callers keep the token subscribe returns and pass it to publish and
 * unsubscribe.
 */
package csdk.gluapptracking.eventbus;

import android.util.Log;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GluEventBus {

    /**
     * Must be initialized before SHARED, because createEventBus may return it during SHARED's
     * static initialization; declared after SHARED, it would still be null and SHARED would end up
     * null.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
    public static final GluEventBus SHARED = createEventBus();
    /**
     * Depends on SHARED, so it must stay below it; on the disconnected bus this token is the bus
     * object itself.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();

    /**
     * Assigned after SHARED and GLOBAL_TOKEN, and Event's Map methods read it, so none of them can
     * be relied on during the static setup above.
     */
    private static final Set<String> KEYS = createKeys();
    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";

    /**
     * Map view with exactly the keys channel, action, sender and data, backed by the public
     * fields, so size is always 4.
     */
    public static class Event implements Map<String, Object> {

        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        public Event() {
        }

        public Event(String channel, String action, String sender, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        @Override
        public int size() {
            return keySet().size();
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean containsKey(Object key) {
            // Checks the fixed key set only, so containsKey("sender") is true even when sender is
            // null, while get returns null for it.
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return values().contains(value);
        }

        @Override
        public Object get(Object key) {
            if (key == null) {
                return null;
            }

            if (key.equals(EVT_CHANNEL)) {
                return channel;
            } else if (key.equals(EVT_ACTION)) {
                return action;
            } else if (key.equals(EVT_SENDER)) {
                return sender;
            } else if (key.equals(EVT_DATA)) {
                return data;
            }

            return null;
        }

        @Override
        public Object put(String key, Object value) {
            // All mutators throw; an event is changed through its public fields instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(Map<? extends String, ?> m) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<String> keySet() {
            return KEYS;
        }

        @Override
        public Collection<Object> values() {
            // Fixed-size list in key order, holding the field values at call time; later field
            // changes are not reflected.
            return Arrays.asList(channel, action, sender, data);
        }

        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            // Builds a fresh set of immutable entries on each call, a snapshot of the current
            // fields.
            Set<Map.Entry<String, Object>> ret = new HashSet<>();
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return ret;
        }
    }

    public interface IEventHandler {

        void handleEvent(
                GluEventBus eventBus,
                Object token,
                String id,
                Event evt) throws Exception;
    }

    public abstract boolean isConnected();

    public abstract Object subscribe(
            Object token,
            String id,
            Collection<String> channels,
            IEventHandler eventHandler);

    public abstract void publish(Object token, Event evt);

    public abstract void unsubscribe(Object token);

    protected abstract Object globalToken();

    private static GluEventBus createEventBus() {
        try {
            IServerEventBus eventBus = ServerEventBus.getShared();
            return new RealEventBus(eventBus);
        } catch (NoClassDefFoundError ex) {
            return DISCONNECTED;
        }
    }

    private static Set<String> createKeys() {
        Set<String> ret = new HashSet<>();
        ret.add(EVT_CHANNEL);
        ret.add(EVT_ACTION);
        ret.add(EVT_SENDER);
        ret.add(EVT_DATA);

        return ret;
    }

    private static class RealEventBus extends GluEventBus {

        private final IServerEventBus mEventBus;

        public RealEventBus(IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public Object subscribe(
                Object token,
                String id,
                Collection<String> channels,
                final IEventHandler handler) {

            IServerEventHandler seh = null;
            if (handler != null) {
                // Adapts the handler so it receives an Event instead of the server's raw map.
                seh = new IServerEventHandler() {

                    @Override
                    public void handleEvent(
                            IServerEventBus eventBus,
                            Object token,
                            String id,
                            Map<String, Object> servEvt) throws Exception {
                        // A null server event reaches the handler as a null Event.
                        Event evt = null;
                        if (servEvt != null) {
                            evt = new Event();
                            // The casts expect Strings and a String-keyed map under these keys;
                            // any other value type throws ClassCastException out of this handler
                            // into the server bus.
                            evt.channel = (String) servEvt.get(EVT_CHANNEL);
                            evt.action = (String) servEvt.get(EVT_ACTION);
                            evt.sender = (String) servEvt.get(EVT_SENDER);
                            evt.data = (Map<String, Object>) servEvt.get(EVT_DATA);
                        }

                        // Passes this facade rather than the server bus, so a handler that
                        // publishes or unsubscribes through its eventBus argument stays on the
                        // same wrapper.
                        handler.handleEvent(RealEventBus.this, token, id, evt);
                    }
                };
            }

            // A null handler is passed on as a null server handler.
            return mEventBus.subscribe(token, id, channels, seh);
        }

        @Override
        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }

        @Override
        public void publish(Object token, Event evt) {
            // Event is itself a Map, so it is published without conversion.
            mEventBus.publish(token, evt);
        }

        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }
    }

    private static class DisconnectedEventBus extends GluEventBus {

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public Object subscribe(
                Object token,
                String id,
                Collection<String> channels,
                IEventHandler handler) {
            // Instead of registering, the handler is told at once that it is unsubscribed, via
            // channel "#me", action "unsubscribed", sender "@eb.disconnected" and null data;
            // anything it throws is logged and swallowed.
            if (handler != null) {
                try {
                    handler.handleEvent(
                            this,
                            token,
                            id,
                            new Event("#me",
                                    "unsubscribed",
                                    "@eb.disconnected",
                                    null));
                } catch (Exception ex) {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", ex);
                }
            }

            // Returns a null token, which publish and unsubscribe on this bus ignore.
            return null;
        }

        @Override
        public void unsubscribe(Object token) {
        }

        @Override
        public void publish(Object token, Event evt) {
        }

        @Override
        protected Object globalToken() {
            // This bus serves as its own global token.
            return this;
        }
    }
}
