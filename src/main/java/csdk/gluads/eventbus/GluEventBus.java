/*
 * Provides one process-wide event bus. SHARED wraps the central-services ServerEventBus when that
 * class can be loaded; otherwise it is an inert DISCONNECTED bus. Callers subscribe with a token,
 * an id, channel names and an IEventHandler, publish Event objects, and unsubscribe by token. On
 * the real bus, incoming server maps are converted into Event objects before they reach the
 * handler. On the disconnected bus, a subscriber is told at once that it is unsubscribed, and
 * nothing is ever delivered.
 */
package csdk.gluads.eventbus;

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

/**
 * GluEventBus
 * <p/>
 * Event bus that wraps the shared ServerEventBus when it is available and falls back to a
 * disconnected implementation otherwise.
 */
public abstract class GluEventBus {
    /**
     * Key names under which an event's four fields are read from incoming server maps and exposed
     * by Event's map view.
     */
    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";

    /**
     * Must be declared before SHARED: static fields initialize in text order, so createEventBus
     * can return it as the fallback only if it is already set.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
    public static final GluEventBus SHARED = createEventBus();
    /**
     * Token taken from whichever bus SHARED turned out to be; on the disconnected bus it is that
     * bus object itself.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();

    private static GluEventBus createEventBus() {
        try {
            IServerEventBus eventBus = ServerEventBus.getShared();
            return new RealEventBus(eventBus);
        } catch (NoClassDefFoundError e) {
            return DISCONNECTED;
        }
    }

    private static Set<String> createKeys() {
        Set<String> ret = new HashSet<String>();
        ret.add(EVT_CHANNEL);
        ret.add(EVT_ACTION);
        ret.add(EVT_SENDER);
        ret.add(EVT_DATA);
        return ret;
    }

    public abstract boolean isConnected();

    public abstract void publish(Object token, Event evt);

    public abstract Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler);

    public abstract void unsubscribe(Object token);

    protected abstract Object globalToken();

    /**
     * Shared by every Event as its fixed key set; it is initialized after SHARED but is only read
     * when an Event map method runs.
     */
    private static final Set<String> KEYS = createKeys();

    /**
     * Read-only Map view over four public fields, keyed by the channel, action, sender and data
     * names. The key set never changes, so size() is always 4 and containsKey is true for those
     * names even when the field is null. Every mutator throws UnsupportedOperationException; the
     * fields themselves are set directly.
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
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return values().contains(value);
        }

        @Override
        public Object get(Object key) {
            // Null or unknown keys give null, the same result as a known key whose field is unset.
            if (key == null)
                return null;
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
        public void putAll(Map<? extends String, ? extends Object> m) {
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
            // Fixed order channel, action, sender, data, built fresh on each call from the current
            // field values.
            return Arrays.asList(channel, action, sender, (Object) data);
        }

        @Override
        public Set<java.util.Map.Entry<String, Object>> entrySet() {
            // A new set of immutable entries is built on every call, so changing a field later
            // does not alter a set already returned.
            Set<java.util.Map.Entry<String, Object>> ret = new HashSet<Map.Entry<String, Object>>();
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return ret;
        }
    }

    /**
     * May throw; the disconnected bus catches and logs such exceptions, while the real bus lets
     * them propagate out of its server handler.
     */
    public interface IEventHandler {
        public void handleEvent(GluEventBus eventBus, Object token, String id, Event evt) throws Exception;
    }

    private static class DisconnectedEventBus extends GluEventBus {
        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler) {
            // Instead of ever delivering events, tells the handler straight away that it is
            // unsubscribed, with sender @eb.disconnected and no data; the token returned is null.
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
            // The bus instance itself serves as its global token.
            return this;
        }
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
        public Object subscribe(Object token, String id, Collection<String> channels, final IEventHandler handler) {
            // A null handler stays null and is passed through to the server bus unchanged.
            IServerEventHandler seh = null;
            if (handler != null) {
                seh = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eventBus, Object token, String id, Map<String, Object> servEvt) throws Exception {
                        Event evt = null;
                        // A null server event reaches the handler as a null Event. The values are
                        // cast, so a non-String channel, action or sender, or non-map data, raises
                        // ClassCastException out of handleEvent.
                        if (servEvt != null) {
                            evt = new Event();
                            evt.channel = (String) servEvt.get(EVT_CHANNEL);
                            evt.action = (String) servEvt.get(EVT_ACTION);
                            evt.sender = (String) servEvt.get(EVT_SENDER);
                            evt.data = (Map<String, Object>) servEvt.get(EVT_DATA);
                        }
                        // RealEventBus.this, not the server bus, is passed so handlers see the
                        // wrapper they subscribed through.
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
            // The Event is handed over unchanged; as a Map it can be read by the same key names as
            // any server event.
            mEventBus.publish(token, evt);
        }

        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }
    }
}
