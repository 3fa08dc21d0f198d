/*
 * Keeps a process-wide map of string keys to string values behind a lazily created singleton, and
 * the static get and set forward to instance methods that take a read-write lock. Two reserved
 * keys, "*init" and "*destroy", are never stored. Setting either one passes the value, a plugin
 * name, to a handler that records which of the listed plugins are active. When a destroy leaves no
 * plugin active, the whole map is cleared.
 */
package csdk.glucentralservices.kvstore;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StringStore {
    /**
     * Volatile so that the double-checked test in Instance cannot see a reference to an object
     * that is not fully built.
     */
    private static volatile StringStore sInstance;

    private HashMap<String, String> mStore = new HashMap<String, String>();
    /**
     * Names passed to "*init" and not yet to "*destroy"; it is only changed inside handlers, which
     * setKeyValue runs under the write lock.
     */
    private HashSet<String> mInitializedPlugins = new HashSet<>();
    private ReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Only these names are accepted by the "*init" and "*destroy" handlers; any other value is
     * logged and ignored.
     */
    private final HashSet<String> mPluginNames = new HashSet<String>() {{
        add("gluads");
        add("gluanalytics");
        add("gluapptracking");
        add("glucentralservices");
        add("gluiap");
        add("glumarketing");
        add("glucustomersupport");
    }};

    /**
     * Keys that setKeyValue intercepts instead of storing, so get("*init") stays null unless the
     * map holds it some other way.
     */
    private final HashMap<String, SetStringHandler> mHandlers = new HashMap<String, SetStringHandler>() {{
        put("*init", new SetStringHandler() {
            @Override
            public void process(String v) {
                if (mPluginNames.contains(v)) {
                    if (mInitializedPlugins.contains(v)) {
                        Log.d("SS", v + " is already initialized");
                    } else {
                        mInitializedPlugins.add(v);
                    }
                } else {
                    Log.d("SS", "Unsupported plugin: " + v);
                }
            }
        });
        put("*destroy", new SetStringHandler() {
            @Override
            public void process(String v) {
                if (mPluginNames.contains(v)) {
                    if (!mInitializedPlugins.contains(v)) {
                        Log.d("SS", v + " has not been initialized");
                    } else {
                        mInitializedPlugins.remove(v);
                    }
                    // The clear is checked even when the name was not active. For example, after
                    // init of gluads and gluiap, destroying gluads keeps the map, and then
                    // destroying gluiap empties the set and clears every stored value.
                    if (mInitializedPlugins.size() == 0) {
                        Log.d("SS", "clear");
                        mStore.clear();
                    }
                } else {
                    Log.d("SS", "Unsupported plugin: " + v);
                }
            }
        });
    }};

    private static StringStore Instance() {
        // The first check skips locking once the instance exists; the second check inside the lock
        // stops two threads from both creating one.
        if (sInstance == null) {
            synchronized (StringStore.class) {
                if (sInstance == null) { sInstance = new StringStore(); }
            }
        }
        return sInstance;
    }

    private StringStore() {}

    private interface SetStringHandler { public void process(String v); }

    private String getValue(String k) {
        mLock.readLock().lock();
        // Returns null both for a missing key and for a key stored with a null value.
        String v = mStore.get(k);
        mLock.readLock().unlock();
        return v;
    }

    private void setKeyValue(String k, String v) {
        mLock.writeLock().lock();
        SetStringHandler h = mHandlers.get(k);
        if (h == null) { mStore.put(k, v); }
        else { h.process(v); }
        mLock.writeLock().unlock();
    }

    /**
     * Convenience method to fetch a string from the key-value store.
     *
     * @param k key for the value.
     *
     * @return string associated with the key.
     */
    public static String get(String k) { return Instance().getValue(k); }

    /**
     * Convenience method to set a string in the key-value store.
     *
     * @param k key for the value.
     * @param v value to store.
     */
    public static void set(String k, String v) { Instance().setKeyValue(k, v); }
}
