/*
 * Connects the event bus and an IGluAppTracking instance in both directions. subscribe listens on
 * the SDK command channel and the lifecycle channel. handleEvent turns each command action into a
 * call on the tracking object, reading its arguments from the event's data map, and forwards
 * lifecycle resume, pause and destroy. The IAppTrackingInternalCallback methods go the other way:
 * they wrap results from the tracking object into new events and publish them under the token
 * saved at subscribe time. onDestroy announces teardown and then ends the subscription.
 */
package csdk.gluapptracking.eventbus;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GluAppTrackingEventHandler implements
        GluEventBus.IEventHandler,
        IAppTrackingInternalCallback {

    private static final String CHANNEL_SDK = "#csdk.gluAppTracking";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAppTracking.evt";
    private static final String CHANNEL_LIFECYCLE_EVT = "#lifecycle.evt";
    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";
    private static final String ID_HANDLER = "@csdk.gluAppTracking";

    private final GluEventBus mEventBus;
    private final IGluAppTracking mAppTracking;

    /**
     * Set once by subscribe; every publish and the unsubscribe in onDestroy use it.
     */
    private Object mToken;

    private GluAppTrackingEventHandler(GluEventBus eventBus, IGluAppTracking appTracking) {
        mEventBus = eventBus;
        mAppTracking = appTracking;
    }

    public static GluAppTrackingEventHandler subscribe(
            GluEventBus eventBus,
            Object token,
            IGluAppTracking appTracking) {
        GluAppTrackingEventHandler ret = new GluAppTrackingEventHandler(eventBus, appTracking);
        // Only commands and lifecycle events are received; the channels this class publishes on
        // are not in this list.
        List<String> channels = Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT);
        ret.mToken = eventBus.subscribe(
                token,
                ID_HANDLER,
                channels,
                ret);

        return ret;
    }

    @Override
    public void onInit(String version) {
        // Announces readiness on the generic "#sdk.evt" channel, naming the SDK and the given
        // version.
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        data.put("version", version);
        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        "#sdk.evt",
                        "initialized",
                        null,
                        data));
    }

    @Override
    public void onDestroy() {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        "#sdk.evt",
                        "destroyed",
                        null,
                        data));
        // The destroyed event is published before unsubscribing, so it goes out while the token is
        // still subscribed.
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(
            GluEventBus eventBus,
            Object token,
            String id,
            GluEventBus.Event evt) {
        // Each action reads its arguments from this map by key through ConfigUtil, and key names
        // differ per action, e.g. "rev" for ad revenue, "val" for the push token and "id" for the
        // user ID.
        Map<String, ?> d = evt.data;
        if (CHANNEL_SDK.equals(evt.channel)) {
            // An unknown action falls to default and throws, and the unchecked exception
            // propagates to whoever called handleEvent; a null action makes the string switch
            // throw NullPointerException.
            switch (evt.action) {
                case "destroy":
                    mAppTracking.destroy();
                    break;
                case "trackRevenueInUSD":
                    mAppTracking.trackRevenueInUsd(
                            ConfigUtil.getString(d, "sku"),
                            ConfigUtil.getDouble(d, "price"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "trackRevenue":
                    mAppTracking.internal_trackRevenue(
                            ConfigUtil.getString(d, "sku"),
                            ConfigUtil.getString(d, "localizedCurrencyCode"),
                            ConfigUtil.getDouble(d, "localizedPrice"),
                            ConfigUtil.getDouble(d, "price"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "updateGDPRConsentStatus":
                    // Every privacy flag defaults to false when absent, so a payload with only
                    // gdprApplies=true yields a status where GDPR applies with no consent and all
                    // other flags false.
                    Boolean gdprApplies = ConfigUtil.getBoolean(d, "gdprApplies", false);
                    Boolean hasConsent = ConfigUtil.getBoolean(d, "hasConsent", false);
                    Boolean ccpaApplies = ConfigUtil.getBoolean(d, "ccpaApplies", false);
                    Boolean ccpaOptOut = ConfigUtil.getBoolean(d, "ccpaOptOut", false);
                    Boolean underAgeUser = ConfigUtil.getBoolean(d, "underAgeUser", false);
                    Boolean teen = ConfigUtil.getBoolean(d, "teen", false);
                    Boolean eaTargetedMarketing = ConfigUtil.getBoolean(d, "eaTargetedMarketing", false);
                    mAppTracking.internal_updatePrivacyStatus(new PrivacyStatus(
                            gdprApplies,
                            hasConsent,
                            ccpaApplies,
                            ccpaOptOut,
                            underAgeUser,
                            teen,
                            eaTargetedMarketing));
                    break;
                case "logEvent":
                    mAppTracking.logEvent(ConfigUtil.getString(d, "name"));
                    break;
                case "logAdRevenueInUSD":
                    mAppTracking.internal_logAdRevenueInUSD(ConfigUtil.getDouble(d, "rev"));
                    break;
                case "singularAdRevenueReport":
                case "inAppPurchaseValidated":
                    // The received event object itself is switched to the singular channel and
                    // re-published with the same action, sender and data, so the caller's instance
                    // keeps the new channel afterwards.
                    evt.channel = CHANNEL_SINGULAR_EVT;
                    mEventBus.publish(mToken, evt);
                    break;
                case "setRevID":
                    mAppTracking.internal_SetRevID(ConfigUtil.getString(d, "revID"));
                    break;
                case "setPushToken":
                    mAppTracking.setPushToken(ConfigUtil.getString(d, "val"));
                    break;
                case "setUserID":
                    mAppTracking.internal_SetUserID(ConfigUtil.getString(d, "id"));
                    break;
                case "getAppTrackingDeviceID":
                    // Accepted but ignored.
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE_EVT.equals(evt.channel)) {
            // Lifecycle actions other than these three are silently ignored, unlike unknown SDK
            // actions, which throw.
            switch (evt.action) {
                case "resume":
                    mAppTracking.onResume();
                    break;
                case "pause":
                    mAppTracking.onPause();
                    break;
                case "destroy":
                    mAppTracking.destroy();
                    break;
            }
        }
    }

    @Override
    public void publishFirebaseEvent(String eventName, Map<String, Object> input) {
        Map<String, Object> data = Common.createMap();
        data.put("eventName", eventName);
        // Input entries are copied after eventName, so an input key "eventName" overwrites the
        // name argument.
        if (input != null) {
            data.putAll(input);
        }

        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        CHANNEL_SDK_EVT,
                        "logFirebaseEvent",
                        null,
                        data));
    }

    @Override
    public void publishPushToken(String pushToken) {
        Map<String, Object> data = Common.createMap();
        data.put("pushToken", pushToken);

        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        CHANNEL_SDK_EVT,
                        "publishPushToken",
                        null,
                        data));
    }

    @Override
    public void publishValidateInAppPurchase(Map<String, Object> input) {
        // A null input publishes an event with an empty data map rather than null data.
        Map<String, Object> data = Common.createMap();
        if (input != null) {
            data.putAll(input);
        }

        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        CHANNEL_SDK_EVT,
                        "validateInAppPurchase",
                        null,
                        data));
    }

    @Override
    public void publishRevenueReportingStatusUpdated(Map<String, Object> input) {
        Map<String, Object> data = Common.createMap();
        if (input != null) {
            data.putAll(input);
        }

        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                        CHANNEL_SDK_EVT,
                        "revenueReportingStatusUpdated",
                        null,
                        data));
    }

}
