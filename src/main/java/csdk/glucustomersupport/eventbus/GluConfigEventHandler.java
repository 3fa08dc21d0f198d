/*
 * Decides which JSON config initializes the SDK. When the bus is connected and updates are
 * enabled, it subscribes to the SDK channel, publishes "configRequested" carrying the default
 * config, and waits for a "reconfigure" reply or a timeout, whichever comes first. Otherwise it
 * initializes at once with the default. initOnce runs the init callback at most once per handler,
 * and the subscription is dropped after a reply or the timeout.
 */
package csdk.glucustomersupport.eventbus;

import android.text.TextUtils;

import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.IAction2;

import java.util.Collections;
import java.util.Map;

public class GluConfigEventHandler implements GluEventBus.IEventHandler {
    //region CONSTRUCTION
    private static final String CHANNEL_SDK = "#csdk.gluCustomerSupport";
    private static final String EVENT_SDK = CHANNEL_SDK + ".evt";

    private static final String ID_HANDLER = "@csdk.gluCustomerSupport.configGetter";

    private final GluEventBus mEventBus;
    private final IAction2<String,String> mInitFn;
    private final String mDefaultConfig;

    /**
     * Guarded by the instance lock; set by the first initOnce call.
     */
    private boolean mut_initialized;

    /**
     * Token returned by the bus subscription; publish and onDestroy both need it.
     */
    private Object mToken;

    private GluConfigEventHandler(GluEventBus eventBus, IAction2<String,String> initFn, String defaultConfig) {
        mEventBus = eventBus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
    }

    private static GluConfigEventHandler subscribe(
            GluEventBus eventBus,
            Object token,
            IAction2<String,String> initFn,
            String defaultConfig) {

        GluConfigEventHandler ret = new GluConfigEventHandler(eventBus, initFn, defaultConfig);

        ret.mToken = eventBus.subscribe(
                token,
                ID_HANDLER,
                Collections.singletonList(CHANNEL_SDK),
                ret);

        return ret;
    }
    //endregion

    //region PUBLIC.METHOD
    public static void request(final String defaultConfigStr, final Map<String,Object> defaultConfigObj, final IAction2<String,String> initFn) {
        boolean configUpdateDisabled = ConfigUtil.getBoolean(defaultConfigObj, "csdk.gluCustomerSupport.disabled.configUpdate", false);

        double timeoutInSec = ConfigUtil.getDouble(defaultConfigObj, "csdk.gluCustomerSupport.configUpdate.timeoutInSec", 5.0);
        // Converts seconds to milliseconds by truncation, e.g. the default 5.0 gives 5000 and
        // 0.0015 gives 1. A value of zero or below disables the timeout.
        long timeoutMS = (long)(timeoutInSec * 1000);

        GluEventBus eventBus;
        boolean eventBusDisabled = ConfigUtil.getBoolean(defaultConfigObj, "csdk.gluCustomerSupport.disabled.eventBus", false);
        if (eventBusDisabled) {
            eventBus = GluEventBus.DISCONNECTED;
        } else {
            eventBus = GluEventBus.SHARED;
        }

        if (eventBus.isConnected() && !configUpdateDisabled) {
            GluConfigEventHandler eh = GluConfigEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, initFn, defaultConfigStr);
            eh.requestConfig(timeoutMS);
        } else {
            // With a disconnected bus or updates disabled, init runs synchronously with source
            // "APP-NO-EB".
            initFn.apply(defaultConfigStr, "APP-NO-EB");
        }
    }

    public void requestConfig(final long timeoutMS) {
        Map<String,Object> data = Collections.<String,Object>singletonMap("jsonConfig", mDefaultConfig);
        GluEventBus.Event evt = new GluEventBus.Event(EVENT_SDK, "configRequested", null, data);
        mEventBus.publish(mToken, evt);

        // Without a positive timeout, only a reply can trigger init.
        if (timeoutMS > 0) {
            GluUtil.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // Falls back to the default config if no reply has arrived; if one has,
                    // initOnce skips this call. The subscription is removed in either case.
                    initOnce(mDefaultConfig, "app-timeout");
                    GluConfigEventHandler.this.onDestroy();
                }
            }, timeoutMS);
        }
    }

    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }
    //endregion

    //region EVENT.IEventHandler
    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) throws Exception {
        if (TextUtils.equals(evt.channel, CHANNEL_SDK) &&
                TextUtils.equals(evt.action, "reconfigure")) {

            String config;
            String source;

            // A missing or empty jsonConfig in the reply falls back to the app default, with
            // source "app".
            String jsonConfig = ConfigUtil.getString(evt.data, "jsonConfig");
            if (!TextUtils.isEmpty(jsonConfig)) {
                config = jsonConfig;
                source = ConfigUtil.getString(evt.data, "source");
            } else {
                config = mDefaultConfig;
                source = "app";
            }

            initOnce(config, source);

            // Unsubscribes after the first reconfigure, so later events on the channel are not
            // handled.
            eventBus.unsubscribe(token);
        }
    }
    //endregion

    //region INTERNAL.METHOD
    private void initOnce(String jsonConfig, String source) {
        boolean initialized;
        synchronized (this) {
            // Reads and sets the flag in one locked step, so a reply and the timeout racing each
            // other cannot both call mInitFn.
            initialized = mut_initialized;
            mut_initialized = true;
        }

        if (!initialized) {
            mInitFn.apply(jsonConfig, source);
        }
    }
    //endregion
}
