/*
 * Wraps the shared server event bus of the csdk.glucentralservices library behind an abstract bus
 * with subscribe, unsubscribe and publish. At class load it picks a real implementation, or a
 * disconnected one when that library's classes cannot be loaded. SHARED and GLOBAL_TOKEN are fixed
 * once in the static block. Callers keep the token returned by subscribe and pass it back to
 * unsubscribe and publish. Incoming server events arrive as plain maps and are copied into
 * read-only Event maps keyed by channel, action, sender and data before they reach an
 * IEventHandler; outgoing Events are handed to the server bus as maps.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.util.Log;

import androidx.annotation.NonNull;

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

    // Event

    public static class Event implements Map<String, Object> {

        /**
         * Leaves all four fields null; the RealEventBus handler fills them in afterwards.
         */
        public Event() {
        }

        public Event(String channel, String action, String sender, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        /**
         * Always 4, because keySet is the fixed KEYS set whatever fields are null, so isEmpty
         * below is always false.
         */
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
            // Answers by key name only, so containsKey("data") is true even while data is null.
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return values().contains(value);
        }

        @Override
        public Object get(Object key) {
            // A null or unknown key gives null, the same as a known key whose field is null, so
            // use containsKey to tell them apart.
            if(key == null) {
                return null;
            }
            else if(key.equals(EVT_CHANNEL)) {
                return channel;
            }
            else if(key.equals(EVT_ACTION)) {
                return action;
            }
            else if(key.equals(EVT_SENDER)) {
                return sender;
            }
            else if(key.equals(EVT_DATA)) {
                return data;
            }
            else {
                return null;
            }
        }

        @Override
        public Object put(String key, Object value) {
            // Every mutating Map method throws; the fields are public and are set directly
            // instead.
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

        @NonNull
        @Override
        public Set<String> keySet() {
            // Returns the shared KEYS set itself, not a copy.
            return KEYS;
        }

        @NonNull
        @Override
        public Collection<Object> values() {
            // Fixed order channel, action, sender, data, rebuilt from the current fields on each
            // call.
            return Arrays.asList((Object)channel, (Object)action, (Object)sender, (Object)data);
        }

        @NonNull
        @Override
        public Set<Entry<String, Object>> entrySet() {
            // A new set of immutable entries on each call, so later field changes do not show in
            // an earlier result.
            Set<Entry<String, Object>> ret = new HashSet<>();
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return ret;
        }

        public String channel;
        public String action;
        public String sender;
        public Map<String,Object> data;

    }

    // IEventHandler

    public interface IEventHandler {
        /**
         * evt can be null when the server delivers a null event; exceptions thrown here are logged
         * by the disconnected bus and otherwise propagate into the server bus.
         */
        void handleEvent(GluEventBus eventBus, Object token, String processId, Event evt) throws Exception;
    }

    /**
     * Returns the token that unsubscribe later needs; the disconnected bus returns null.
     */
    public abstract Object subscribe(Object token, String processId, Collection<String> channels, IEventHandler handler);
    public abstract void unsubscribe(Object token);

    public abstract void publish(Object token, Event evt);

    protected abstract Object globalToken();

    public abstract boolean isConnected();

    // Static

    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();

    /**
     * Token of whichever bus was chosen; the disconnected bus uses itself as this token.
     */
    public static final Object GLOBAL_TOKEN;
    public static final GluEventBus SHARED;

    static {
        // DISCONNECTED must stay declared above this block, because static fields initialize in
        // text order. If it were moved below, the fallback path would store null in SHARED and
        // globalToken() would then throw.
        SHARED = createEventBus();
        GLOBAL_TOKEN = SHARED.globalToken();
    }

    private static GluEventBus createEventBus() {
        try {
            // NoClassDefFoundError is thrown here when the library's classes are not packaged, and
            // that selects the disconnected bus; any other error propagates out of class
            // initialization.
            IServerEventBus eventBus = ServerEventBus.getShared();
            return new RealEventBus(eventBus);
        }
        catch(NoClassDefFoundError e) {
            return DISCONNECTED;
        }
    }

    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";

    private static final Set<String> KEYS = createKeys();

    private static Set<String> createKeys() {
        Set<String> ret = new HashSet<>();
        ret.add(EVT_CHANNEL);
        ret.add(EVT_ACTION);
        ret.add(EVT_SENDER);
        ret.add(EVT_DATA);
        return ret;
    }

    // RealEventBus

    private static class RealEventBus extends GluEventBus {
        public RealEventBus(IServerEventBus eventBus) {
            mEventBus = eventBus;
        }
        @Override
        public boolean isConnected() {
            return true;
        }
        @Override
        public Object subscribe(Object token, String processId, Collection<String> channels, final IEventHandler handler) {
            // A null handler is passed on as a null server handler rather than wrapped.
            IServerEventHandler seh = null;
            if(handler != null) {
                seh = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eventBus, Object token, String processId, Map<String, Object> servEvt) throws Exception {
                        Event evt = null;
                        // A null server event reaches the handler as a null Event. Otherwise each
                        // field is cast from the map, so a value of another type throws
                        // ClassCastException into the server bus.
                        if(servEvt != null) {
                            evt = new Event();
                            evt.channel = (String)servEvt.get(EVT_CHANNEL);
                            evt.action = (String)servEvt.get(EVT_ACTION);
                            evt.sender = (String)servEvt.get(EVT_SENDER);
                            evt.data = (Map<String,Object>) servEvt.get(EVT_DATA);
                        }
                        // The bus passed to the handler is this wrapper, not the server bus.
                        handler.handleEvent(RealEventBus.this, token, processId, evt);
                    }
                };
            }
            return mEventBus.subscribe(token, processId, channels, seh);
        }
        @Override
        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }
        @Override
        public void publish(Object token, Event evt) {
            // Event is itself a Map, so it is handed over unchanged.
            mEventBus.publish(token, evt);
        }
        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }

        private final IServerEventBus mEventBus;
    }

    // DisconnectedEventBus

    private static class DisconnectedEventBus extends GluEventBus {
        @Override
        public boolean isConnected() {
            return false;
        }
        @Override
        public Object subscribe(Object token, String processId, Collection<String> channels, IEventHandler handler) {
            // With no bus, a subscriber is told at once that it is unsubscribed, through a
            // synthetic event with null data, and no token is returned; handler exceptions are
            // logged, not rethrown.
            if(handler != null) {
                try {
                    handler.handleEvent(this, token, processId, new Event("#me", "unsubscribed", "@eb.disconnected", null));
                }
                catch(Exception e) {
                    Log.e(DisconnectedEventBus.class.getSimpleName(), "Failed to destroy handler", e);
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
            // Serves as a non-null token even though there is no server bus.
            return this;
        }
    }
}
