/*
 * Obtains the ads JSON config over the event bus and passes it to the init callback at most once.
 * subscribe registers the handler on the SDK channel. requestConfig then publishes configRequested
 * with the default config and, for a positive timeout, schedules a fallback on the UI thread.
 * Whichever arrives first, a reconfigure event or the timeout, calls initFn through initOnce, and
 * the later one is dropped. The handler unsubscribes on both paths.
 */
package csdk.gluads.eventbus;

import android.text.TextUtils;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.IAction2;

import java.util.Collections;
import java.util.Map;

public class ConfigGetterEventHandler implements GluEventBus.IEventHandler {

    private final static String ID_HANDLER  = "@csdk.gluAds.configGetter";
    private final static String CHANNEL_SDK = "#csdk.gluAds";

    private final GluEventBus mEventBus;
    private final String mDefaultConfig;
    private final IAction2<String, String> mInitFn;
    /**
     * Guarded by synchronized(this) in initOnce and set by the first attempt, so any later attempt
     * is ignored.
     */
    private           boolean mut_initialized;
    /**
     * Token the bus returns at subscription; it is used for publishing and for unsubscribing.
     */
    private           Object  mToken;

    private ConfigGetterEventHandler(GluEventBus eventBus, IAction2<String, String> initFn, String defaultConfig) {
        mEventBus = eventBus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
    }

    public static ConfigGetterEventHandler subscribe(GluEventBus eventBus, Object token, IAction2<String, String> initFn, String defaultConfig) {
        ConfigGetterEventHandler ret = new ConfigGetterEventHandler(eventBus, initFn, defaultConfig);
        ret.mToken = eventBus.subscribe(
                token,
                ID_HANDLER,
                Collections.singletonList(CHANNEL_SDK),
                ret
        );
        return ret;
    }

    public void requestConfig(long timeoutMS) {
        Map<String, Object> data = Collections.singletonMap("jsonConfig", (Object)mDefaultConfig);
        GluEventBus.Event evt = new GluEventBus.Event("#csdk.gluAds.evt", "configRequested", null, data);
        mEventBus.publish(mToken, evt);
        // A zero or negative timeout schedules no fallback, so init then waits only for a
        // reconfigure event.
        if (timeoutMS > 0) {
            Common.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // The source "app-timeout" lets the callback tell this fallback apart from a
                    // config that was actually delivered.
                    initOnce(mDefaultConfig, "app-timeout");
                    onDestroy();
                }
            }, timeoutMS);
        }
    }

    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) throws Exception {
        if (TextUtils.equals(evt.channel, CHANNEL_SDK) && TextUtils.equals(evt.action, "reconfigure")) {
            String config = ConfigUtil.getString(evt.data, "jsonConfig");
            String source;
            // An empty or absent jsonConfig falls back to the default config with source "app";
            // otherwise the source is read from the event.
            if (!TextUtils.isEmpty(config)) {
                source = ConfigUtil.getString(evt.data, "source");
            } else {
                config = mDefaultConfig;
                source = "app";
            }
            initOnce(config, source);
            eventBus.unsubscribe(token);
        }
    }

    private void initOnce(String config, String source) {
        boolean initialized;
        synchronized (this) {
            // The flag is read and set under one lock, so a racing timeout and reconfigure cannot
            // both see false; initFn itself runs outside the lock.
            initialized = mut_initialized;
            mut_initialized = true;
        }
        if (!initialized) {
            mInitFn.apply(config, source);
        }
    }
}
