/*
 * Wraps an optional server event bus behind one abstract API. SHARED is a RealEventBus adapting
 * ServerEventBus.getShared() when that class is present at runtime, or DISCONNECTED otherwise. The
 * disconnected bus registers nothing and publishes nothing. Event is a read-only Map view over
 * four fields, so it can be published to the server bus as a map and rebuilt from an incoming map.
 */
package csdk.glucustomersupport.eventbus;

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
    //region CONSTRUCTION
    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";

    /**
     * Declared before SHARED because createEventBus may return it during static initialization; if
     * the two were reordered, that fallback would be null.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
    public static final GluEventBus SHARED = createEventBus();
    /**
     * Computed once from SHARED; on the disconnected bus it is that bus instance itself.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();

    private static GluEventBus createEventBus() {
        try {
            IServerEventBus eventBus = ServerEventBus.getShared();
            return new RealEventBus(eventBus);
        } catch (NoClassDefFoundError e) {
        }
        return DISCONNECTED;
    }

    /**
     * Map access exposes exactly the keys channel, action, sender and data. Map mutators throw
     * UnsupportedOperationException, while the public fields stay directly writable.
     */
    public static class Event implements Map<String, Object> {
        public String channel;
        public String action;
        public String sender;
        public Map<String,Object> data;

        public Event() {
        }

        public Event(String channel, String action, String sender, Map<String,Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        @Override
        public int size() {
            // Always 4, because keySet is the fixed KEYS set; isEmpty is therefore always false.
            return keySet().size();
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean containsKey(Object key) {
            // True for all four key names even when the matching field is null.
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return values().contains(value);
        }

        @Override
        public Object get(Object key) {
            if (key == null) return null;

            if (key.equals(EVT_CHANNEL))
                return channel;
            if (key.equals(EVT_ACTION))
                return action;
            if (key.equals(EVT_SENDER))
                return sender;
            if (key.equals(EVT_DATA))
                return data;

            return null;
        }

        @Override
        public Object put(String key, Object value) {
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
            // Returns the values in a fixed order with null fields included; containsValue
            // searches this list.
            return Arrays.<Object>asList(channel, action, sender, data);
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            // Built fresh on each call, so it reflects the current field values.
            Set<Map.Entry<String, Object>> ret = new HashSet<>();
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return ret;
        }
    }

    private static Set<String> createKeys() {
        Set<String> ret = new HashSet<>();
        ret.add("channel");
        ret.add("action");
        ret.add("sender");
        ret.add("data");
        return ret;
    }

    private static final Set<String> KEYS = createKeys();
    //endregion

    //region EVENT.IEventHandler
    public interface IEventHandler {
        void handleEvent(GluEventBus eventBus, Object token, String id, Event evt) throws Exception;
    }
    //endregion

    //region PUBLIC.METHOD
    public abstract boolean isConnected();

    /**
     * Returns the token that unsubscribe and publish take.
     */
    public abstract Object subscribe(
            Object token,
            String id,
            Collection<String> channels,
            IEventHandler handler);

    public abstract void unsubscribe(Object token);

    public abstract void publish(Object token, Event evt);

    protected abstract Object globalToken();
    //endregion

    //region INTERNAL.TYPE
    private static class RealEventBus extends GluEventBus {
        private final IServerEventBus mEventBus;

        public RealEventBus(IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        //region GluEventBus
        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public Object subscribe(
                Object token,
                String id,
                Collection<String> channels,
                final IEventHandler handler){
            IServerEventHandler seh = null;
            // A null handler is passed through as a null server handler. Incoming maps are copied
            // field by field into a new Event, and the casts throw ClassCastException on wrongly
            // typed values; a null map reaches the handler as a null Event.
            if (handler != null) {
                seh = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eventBus, Object token, String id, Map<String, Object> servEvt) throws Exception {
                        Event evt = null;
                        if (servEvt != null) {
                            evt = new Event();
                            evt.channel = (String) servEvt.get(EVT_CHANNEL);
                            evt.action  = (String) servEvt.get(EVT_ACTION);
                            evt.sender  = (String) servEvt.get(EVT_SENDER);
                            evt.data    = (Map<String, Object>) servEvt.get(EVT_DATA);
                        }

                        handler.handleEvent(RealEventBus.this, token, id, evt);
                    }
                };
            }
            return mEventBus.subscribe(token, id, channels, seh);
        }

        @Override
        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }

        @Override
        public void publish(Object token, Event evt) {
            // Event is itself a Map, so it is passed unchanged to the server bus.
            mEventBus.publish(token, evt);
        }

        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }
        //endregion
    }

    private static class DisconnectedEventBus extends GluEventBus {
        //region GluEventBus
        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler) {
            // Instead of registering, immediately notifies the handler with an "unsubscribed"
            // event and returns a null token; an exception from the handler is logged, not
            // rethrown.
            if (handler != null) {
                try {
                    handler.handleEvent(this, token, id, new Event("#me", "unsubscribed", "@eb.disconnected", null));
                } catch (Exception e) {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            }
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
            // Returns itself, so GLOBAL_TOKEN is non-null even without a server bus.
            return this;
        }
        //endregion
    }
    //endregion
}
