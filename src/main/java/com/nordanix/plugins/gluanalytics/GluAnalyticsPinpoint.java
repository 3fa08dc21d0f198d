/*
 * Listens on one SDK channel of the global GluEventBus and turns each recognised action into an
 * internal_pinpointAttribute call on a GluAnalytics. Events from other channels are dropped, and
 * so is every event once the weakly held GluAnalytics has been collected. The constructor
 * subscribes, and destroy clears the reference and unsubscribes with the saved token.
 */
package com.nordanix.plugins.gluanalytics;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;

public class GluAnalyticsPinpoint implements GluEventBus.IEventHandler
{
    private static final String ID_HANDLER = "@csdk.gluAnalytics.pinpoint";
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics.pinpoint";
    /**
     * Held weakly so that this subscription does not keep the GluAnalytics instance alive.
     */
    private WeakReference<GluAnalytics> mImpl;
    private GluEventBus mEventBus;
    private Object mToken;

    public GluAnalyticsPinpoint(GluEventBus eventBus, GluAnalytics impl)
    {
        mEventBus = eventBus;
        // The returned token is kept because destroy must pass it back to unsubscribe.
        mToken = eventBus.subscribe(GluEventBus.GLOBAL_TOKEN, ID_HANDLER, Arrays.asList(CHANNEL_SDK), this);
        mImpl = new WeakReference(impl);
    }

    public void destroy()
    {
        mImpl = null;
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt)
    {
        if (!CHANNEL_SDK.equals(evt.channel))
        {
            return;
        }

        GluAnalytics impl = mImpl.get();

        if (impl == null)
        {
            return;
        }

        Map<String, Object> data = evt.data;
        // The user id is read for every action and is null when absent.
        String userID = ConfigUtil.getString(data, "userID", null);

        // The checks are separate ifs, but the action strings differ, so one event matches at most
        // one branch; TextUtils.equals also accepts a null action.
        if (TextUtils.equals(evt.action, "setPushToken"))
        {
            String pushToken = ConfigUtil.getString(data, "val", null);
            impl.internal_pinpointAttribute("devicetoken", pushToken, userID, null);
        }

        if (TextUtils.equals(evt.action, "encryptedBase64Email"))
        {
            String email = ConfigUtil.getString(data, "email", null);
            impl.internal_pinpointAttribute("email", email, userID, null);
        }

        if (TextUtils.equals(evt.action, "sendMessage"))
        {
            String message = ConfigUtil.getString(data, "msg", null);
            // Here the message text is the attribute name and the device identifier is the value,
            // the reverse of the other branches.
            impl.internal_pinpointAttribute(message, impl.getAnalyticsDeviceIdentifier(), userID, null);
        }

        if (TextUtils.equals(evt.action, "emailSubscriptionStatus"))
        {
            String status = ConfigUtil.getString(data, "status", null);
            impl.internal_pinpointAttribute("emailSubscriptionStatus", status, userID, null);
        }

        if (TextUtils.equals(evt.action, "logEvent"))
        {
            String event = ConfigUtil.getString(data, "event", null);
            // Only logEvent forwards an extra map; every other branch passes null as the last
            // argument.
            Map<String, Object> extra = ConfigUtil.getMap(data, "extra", null);
            impl.internal_pinpointAttribute("event", event, userID, extra);
        }
    }
}
