/*
 * Fetches the tracking SDK's JSON configuration over the event bus and runs the supplied init
 * function at most once with it. subscribe registers the handler on the SDK channel and keeps the
 * token. requestConfig publishes a configRequested event that carries the default config, and a
 * positive timeout also schedules a fallback. Whichever comes first, a reconfigure reply in
 * handleEvent or the timeout, calls initOnce. Its shared flag makes the later call a no-op, and
 * both paths then drop the subscription.
 */
package csdk.gluapptracking.eventbus;

import android.text.TextUtils;

import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.IAction3;

import java.util.Collections;
import java.util.Map;

public class GluAppTrackingConfigEventHandler implements GluEventBus.IEventHandler {

    private static final String CHANNEL_SDK = "#csdk.gluAppTracking";
    private static final String ID_HANDLER = "@csdk.gluAppTracking.configGetter";

    private final GluEventBus mEventBus;
    private final IAction3<String, String, Map<String, Object>> mInitFn;
    private final String mDefaultConfig;
    private final Map<String, Object> mRunTimeConfig;

    /**
     * Token returned by the bus in subscribe, used for publishing and unsubscribing; the
     * disconnected bus returns null here.
     */
    private Object mToken;
    /**
     * Becomes true on the first initOnce call and is only read and written under this object's
     * lock.
     */
    private boolean mut_initialized;

    private GluAppTrackingConfigEventHandler(
            GluEventBus eventBus,
            IAction3<String, String, Map<String, Object>> initFn,
            String defaultConfig,
            Map<String, Object> runtimeConfig) {
        mEventBus = eventBus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
        mRunTimeConfig = runtimeConfig;
    }

    public static GluAppTrackingConfigEventHandler subscribe(
            GluEventBus eventBus,
            Object token,
            IAction3<String, String, Map<String, Object>> initFn,
            String defaultConfig,
            Map<String, Object> runtimeConfig) {
        GluAppTrackingConfigEventHandler ret = new GluAppTrackingConfigEventHandler(
                eventBus,
                initFn,
                defaultConfig,
                runtimeConfig);
        ret.mToken = eventBus.subscribe(
                token,
                ID_HANDLER,
                Collections.singletonList(CHANNEL_SDK),
                ret);
        return ret;
    }

    public void requestConfig(final long timeoutMS) {
        Map<String, Object> data = Collections.singletonMap(
                "jsonConfig",
                (Object)mDefaultConfig);

        GluEventBus.Event evt = new GluEventBus.Event(
                "#csdk.gluAppTracking.evt",
                "configRequested",
                null,
                data);
        mEventBus.publish(mToken, evt);

        // A timeout of zero or less schedules no fallback, so init then runs only if a reconfigure
        // event arrives.
        if (timeoutMS > 0) {
            Common.runOnUIThreadDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Falls back to the default config if no reply came in time; if a
                            // reply already initialized, initOnce does nothing but the unsubscribe
                            // below still runs.
                            initOnce(mDefaultConfig, "app-timeout");
                            onDestroy();
                        }
                    },
                    timeoutMS);
        }
    }

    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(
            GluEventBus eventBus,
            Object token,
            String id,
            GluEventBus.Event evt) throws Exception {
        if (TextUtils.equals(evt.channel, CHANNEL_SDK) &&
                TextUtils.equals(evt.action, "reconfigure")) {

            String jsonConfig;
            String source;
            String str = ConfigUtil.getString(evt.data, "jsonConfig");
            // An empty or missing jsonConfig makes the reply use the default config with source
            // "app", ignoring any source that was sent.
            if (!TextUtils.isEmpty(str)) {
                jsonConfig = str;
                source = ConfigUtil.getString(evt.data, "source");
            } else {
                jsonConfig = mDefaultConfig;
                source = "app";
            }

            initOnce(jsonConfig, source);
            // Unsubscribes with the token handed to this call, while the timeout path unsubscribes
            // the stored mToken.
            eventBus.unsubscribe(token);
        }
    }

    private void initOnce(String jsonConfig, String source) {
        boolean initialized;
        // Reading and setting the flag in one locked step keeps a UI-thread timeout and a bus
        // reply from both calling the init function; the call itself runs outside the lock.
        synchronized (this) {
            initialized = mut_initialized;
            mut_initialized = true;
        }

        if (!initialized) {
            mInitFn.apply(jsonConfig, source, mRunTimeConfig);
        }
    }
}
