/*
 * Obtains a JSON config over the event bus and passes it to an init callback at most once.
 * subscribe registers the handler on the SDK channel and keeps the bus token, then requestConfig
 * publishes a configRequested event that carries the default config. A reconfigure event on the
 * SDK channel, or the optional timeout, calls initOnce, which runs mInitFn only for the first of
 * them to arrive, and the subscription is then dropped.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.IAction2;

import java.util.Collections;
import java.util.Map;

public class ConfigGetterEventHandler implements GluEventBus.IEventHandler {

    /**
     * Guarded by this object's monitor in initOnce; it turns true on the first call, whether from
     * a reply or the timeout.
     */
    private boolean mInitialized;
    private static final String ID_HANDLER = "@csdk.gluAnalytics.configGetter";
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    private final IAction2<String, String> mInitFn;
    private final String mDefaultConfig;
    private final GluEventBus mEventBus;
    /**
     * Token from eventBus.subscribe, used to publish the request and to unsubscribe.
     */
    private Object mToken;

    private ConfigGetterEventHandler(GluEventBus eventBus, IAction2<String, String> initFn, String defaultConfig) {
        mInitialized = false;
        mEventBus = eventBus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
    }

    public static ConfigGetterEventHandler subscribe(GluEventBus eventBus, Object token,
                                                     IAction2<String, String> initFn, String defaultConfig) {

        final ConfigGetterEventHandler ret = new ConfigGetterEventHandler(eventBus, initFn, defaultConfig);

        ret.mToken = eventBus.subscribe(token, ID_HANDLER,
                Collections.singletonList(CHANNEL_SDK), ret);

        return ret;
    }


    // Requests the config; if timeoutMS is positive, falls back to the default config after that delay.
    public void requestConfig(final long timeoutMS)
    {
        // include the default config in the request.
        final Map<String, Object> data = Collections.<String, Object>singletonMap("jsonConfig", mDefaultConfig);
        // Published on the .evt subchannel, while the reply is matched on the bare SDK channel
        // this handler subscribed to.
        final GluEventBus.Event evt = new GluEventBus.Event(CHANNEL_SDK + ".evt", "configRequested", null, data);

        mEventBus.publish(mToken, evt);

        if(timeoutMS > 0) {
            Common.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs through Common.runOnUIThreadDelayed; if a reconfigure reply already
                    // arrived, initOnce does nothing here.
                    ConfigGetterEventHandler.this.initOnce(mDefaultConfig, "app-timeout");
                    ConfigGetterEventHandler.this.onDestroy();
                }
            }, timeoutMS);
        }
    }

    public void onDestroy()
    {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String subscriptionId, GluEventBus.Event event) throws Exception {
        String channel = event.channel;
        String action = event.action;
        if(TextUtils.equals(channel, CHANNEL_SDK) && TextUtils.equals(action,"reconfigure")) {
            String config, source;

            // An empty or absent jsonConfig falls back to the default config with source app;
            // otherwise the source is read from the same event data.
            if (!TextUtils.isEmpty(config = ConfigUtil.getString(event.data, "jsonConfig"))) {
                source = ConfigUtil.getString(event.data, "source");
            } else {
                source = "app";
                config = mDefaultConfig;
            }

            this.initOnce(config, source);


            // Uses the token the bus passed in, so no later reconfigure event reaches this
            // handler.
            eventBus.unsubscribe(token);
        }
    }

    private void initOnce(String config, String source) {
        final boolean initialized;

        // Reads and sets the flag in one locked step, so two racing callers cannot both see false;
        // the callback itself runs outside the lock.
        synchronized (this) {
            initialized = mInitialized;
            mInitialized = true;
        }

        if (!initialized) {
            mInitFn.apply(config, source);
        }
    }
}
