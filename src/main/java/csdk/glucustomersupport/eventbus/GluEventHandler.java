/*
 * Connects the customer-support implementation to the event bus. subscribe builds a handler,
 * registers it on the SDK command channel and the lifecycle event channel, and stores the token
 * that the bus returns. Every later publish and the final unsubscribe reuse that token. Commands
 * arriving on the SDK channel are forwarded to the IGluCustomerSupport instance, while onInit,
 * onDestroy and sendAnalyticsEvent publish outward on other channels. onDestroy drops the
 * subscription, so nothing should be published after it.
 */
package csdk.glucustomersupport.eventbus;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.GluUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GluEventHandler implements GluEventBus.IEventHandler {
    private static final String ID_HANDLER = "@csdk.gluCustomerSupport";
    private static final String CHANNEL_SDK = "#csdk.gluCustomerSupport";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluCustomerSupport.evt";
    private static final String CHANNEL_LIFECYCLE_EVT = "#lifecycle.evt";

    private Object mToken;
    private final GluEventBus mEventBus;
    private final IGluCustomerSupport mInstance;

    /**
     * The caller's token goes to the bus, and the bus's return value becomes mToken. That is why
     * the field is set after construction and is not final.
     */
    public static GluEventHandler subscribe(GluEventBus eventBus, Object token,
                                            IGluCustomerSupport instance) {
        GluEventHandler handler = new GluEventHandler(eventBus, instance);
        List<String> channels = Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT);
        handler.mToken = eventBus.subscribe(token, ID_HANDLER, channels, handler);
        return handler;
    }

    private GluEventHandler(GluEventBus eventBus, IGluCustomerSupport instance) {
        mEventBus = eventBus;
        mInstance = instance;
    }

    public void sendAnalyticsEvent(String eventName, Map<String, Object> dictionary) {
        Map<String, Object> data = GluUtil.createMap();
        // The event name goes under "st2" and the caller's dictionary under "data", published as a
        // logCareEvent on the central-services channel.
        data.put("st2", eventName);
        data.put("data", dictionary);
        mEventBus.publish(mToken, new GluEventBus.Event(
                "#csdk.gluCentralServices.evt",
                "logCareEvent",
                null, data));
    }

    public void onInit(String version) {
        Map<String, Object> data = GluUtil.createMap();
        data.put("name", "GluCustomerSupport");
        data.put("version", version);
        mEventBus.publish(mToken, new GluEventBus.Event(
                "#sdk.evt",
                "initialized",
                null, data));
    }

    public void onDestroy() {
        Map<String, Object> data = GluUtil.createMap();
        data.put("name", "GluCustomerSupport");
        mEventBus.publish(mToken, new GluEventBus.Event(
                "#sdk.evt",
                "destroyed",
                null, data));
        // The destroyed notice is published first, while the token is still subscribed, and only
        // then is the subscription removed.
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) {
        // Only SDK-channel events act. Lifecycle-channel events are received and ignored,
        // "destroy" is accepted with no effect, and any other action throws
        // UnsupportedOperationException to whoever dispatched it.
        Map<String, ?> data = evt.data;
        if (CHANNEL_SDK.equals(evt.channel)) {
            switch (evt.action) {
                case "setPushToken":
                    mInstance.setPushToken(ConfigUtil.getString(data, "val"));
                    break;
                case "destroy":
                    break;
                case "updateGDPRConsentStatus":
                    mInstance.setConsentFlags(data);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }
}
