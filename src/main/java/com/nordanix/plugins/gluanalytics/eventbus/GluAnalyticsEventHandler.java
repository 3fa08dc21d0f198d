/*
 * Connects an Analytics object to a GluEventBus in both directions. As the bus handler, it reads
 * commands from three subscribed channels and turns them into Analytics calls. As the analytics
 * callback, it publishes identifiers, lifecycle notices and request records back on the bus. The
 * static subscribe method builds the handler and stores the bus token, which every publish and the
 * final unsubscribe reuse. The device, revenue and session IDs and the config values are also
 * written to StringStore. mPreviousSessionID remembers the last published session ID so repeated
 * session updates are not republished.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsHelper;
import com.nordanix.plugins.gluanalytics.IAnalyticsCallback;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GluAnalyticsEventHandler implements GluEventBus.IEventHandler, IAnalyticsCallback {
    /**
     * Incoming channels: "#sdk" carries only the global setUserID, the lifecycle channel carries
     * resume/pause/destroy, and CHANNEL_SDK carries all commands. Replies go to CHANNEL_SDK_EVT,
     * which is the SDK channel plus ".evt", giving "#csdk.gluAnalytics.evt".
     */
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";
    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    private static final String CHANNEL_SDK_EVT = CHANNEL_SDK + ".evt";
    /**
     * Identifier under which subscribe registers this handler with the bus.
     */
    private static final String ID_HANDLER = "@csdk.gluAnalytics";

    private final GluEventBus mEventBus;
    private final Analytics mAnalytics;
    /**
     * Token returned by eventBus.subscribe; it is passed to every publish and to unsubscribe in
     * onDestroy. It stays null unless the handler was built through subscribe.
     */
    private Object mToken;
    /**
     * Starts as "" so that, together with the non-empty check in onUpdateSessionId, the first real
     * session ID always differs and gets published.
     */
    private String mPreviousSessionID;
    /**
     * Reported only in the "initialized" notice sent by onInit.
     */
    private String mRevSDKVersion;

    /**
     * Does not subscribe to the bus, so mToken is still null here; subscribe is the path that
     * assigns it.
     */
    public GluAnalyticsEventHandler(GluEventBus eventBus, Analytics analytics, String revSDKVersion) {
        mEventBus = eventBus;
        mAnalytics = analytics;
        mPreviousSessionID = "";
        mRevSDKVersion = revSDKVersion;
    }

    /**
     * Registers the new handler on the SDK, lifecycle and global channels under ID_HANDLER. The
     * token argument goes to the bus, and the token the bus returns becomes the handler's own for
     * all later publishes.
     */
    public static GluAnalyticsEventHandler subscribe(GluEventBus eventBus, Object token, Analytics analytics, String revSDKVersion) {
        final GluAnalyticsEventHandler ret = new GluAnalyticsEventHandler(eventBus, analytics, revSDKVersion);
        final List<String> channels = Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK);
        ret.mToken = eventBus.subscribe(token, ID_HANDLER, channels, ret);
        return ret;
    }

    @Override
    public void onInit(String deviceId, String source, String revID, String gaid, String androidId, String appSetId) {
        final Map<String, Object> data = CollectionUtil.createMap();
        data.put("name", "GluAnalytics");
        data.put("version", "7.0.4-20cd20d");
        data.put("RevSDKVersion", mRevSDKVersion);
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, data));

        // Publish initial values
        publishAnalyticsDeviceId(deviceId, source);
        publishRevenueId(revID);
        publishGAID(gaid);
        publishAndroidId(androidId);
        publishAppSetId(appSetId);
    }

    @Override
    public void onDestroy() {
        final Map<String, Object> data = CollectionUtil.createMap();
        data.put("name", "GluAnalytics");
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "destroyed", null, data));
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void onUserIdChanged(String uid, String revID) {
        final Map<String, Object> data = CollectionUtil.createMap();
        data.put("userID", uid);
        data.put("revID", revID);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "userIDChanged", null, data));
    }

    @Override
    public void recordAnalyticsRequest(String assoc, String name, String mapKey, String fullType, String val, String op, String reqId) {
        final Map<String, Object> data = CollectionUtil.createMap();
        data.put("association", assoc);
        data.put("fieldName", name);
        data.put("fieldType", fullType);
        data.put("fieldValue", val);
        data.put("mapKeyName", mapKey);
        data.put("writeOperation", op);
        data.put("requestId", reqId);

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "recordAnalyticsRequest", null, data));
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) {
        final Map<String, Object> params = evt.data;
        if (CHANNEL_SDK.equals(evt.channel)) {
            switch (evt.action) {
                // Both this case and the lifecycle "destroy" action call mAnalytics.destroy().
                case "destroy":
                    mAnalytics.destroy();
                    break;
                case "logEvent":
                    // Keys are short names: n, st1 to st3, v and l. v and l are read as nullable
                    // Longs with a null default, so an absent number reaches Analytics as null
                    // rather than as a number.
                    mAnalytics.internal_logEvent(ConfigUtil.getString(params, "n"),
                            ConfigUtil.getString(params, "st1"),
                            ConfigUtil.getString(params, "st2"),
                            ConfigUtil.getString(params, "st3"),
                            ConfigUtil.getNullableLong(params, "v", null),
                            ConfigUtil.getNullableLong(params, "l", null),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logCpuEvent":
                    mAnalytics.internal_logCpuEvent(params);
                    break;
                case "setUserID":
                    setUserIdentifier(params);
                    break;
                case "getAnalyticsDeviceID":
                    // Replies through the same helper as onInit but with a null source. This also
                    // rewrites the stored device ID.
                    String deviceID = mAnalytics.getAnalyticsDeviceIdentifier();
                    publishAnalyticsDeviceId(deviceID, null);
                    break;
                // The braces limit the scope of revID, because the setRevID case declares its own
                // revID in the same switch.
                case "getRevenueID": {
                    String revID = mAnalytics.getRevenueIdentifier();
                    publishRevenueId(revID);
                    break;
                }
                case "getSessionID":
                    // publishSessionId also updates mPreviousSessionID, so a later
                    // onUpdateSessionId with the same ID publishes nothing.
                    String sessionID = mAnalytics.getSessionIdentifier();
                    publishSessionId(sessionID);
                    break;
                case "getConfig":
                    // Replies on the eventBus and token passed into handleEvent, not on
                    // mEventBus/mToken. It then persists both values to StringStore.
                    String appName = mAnalytics.getAnalyticsApplicationName();
                    String appEnv = mAnalytics.getAnalyticsEnvironment();
                    final Map<String, Object> data = CollectionUtil.createMap("appName", appName, "env", appEnv);
                    eventBus.publish(token, new GluEventBus.Event(CHANNEL_SDK_EVT, "config", null, data));

                    StringStore.set(StringStore.Key.ANALYTICS_APP_NAME, appName);
                    StringStore.set(StringStore.Key.ANALYTICS_ENV, appEnv);
                    break;
                case "logInAppPurchaseInUSD":
                    // The price is read as a double; hc, sc and cumulativeSeconds use getLong,
                    // with no null default unlike v and l in logEvent.
                    mAnalytics.logInAppPurchaseInUsd(ConfigUtil.getDouble(params, "price"),
                            ConfigUtil.getString(params, "sku"),
                            ConfigUtil.getString(params, "missionID"),
                            ConfigUtil.getString(params, "missionType"),
                            ConfigUtil.getString(params, "missionTier"),
                            ConfigUtil.getLong(params, "hc"),
                            ConfigUtil.getLong(params, "sc"),
                            ConfigUtil.getLong(params, "cumulativeSeconds"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logInAppPurchaseEvent":
                    AnalyticsHelper.logInAppPurchaseEvent(mAnalytics,
                            ConfigUtil.getString(params, "name"),
                            ConfigUtil.getMap(params, "event"));
                    break;
                case "logMissionStarted":
                    mAnalytics.logMissionStarted(ConfigUtil.getString(params, "missionID"),
                            ConfigUtil.getString(params, "missionType"),
                            ConfigUtil.getString(params, "missionTier"),
                            ConfigUtil.getLong(params, "hc"),
                            ConfigUtil.getLong(params, "sc"),
                            ConfigUtil.getLong(params, "cumulativeSeconds"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logTutorialStepCompleted":
                    // The third argument is always passed as null from this path.
                    mAnalytics.logTutorialStepCompleted(ConfigUtil.getString(params, "stepName"),
                            ConfigUtil.getLong(params, "stepNumber"),
                            null,
                            ConfigUtil.getLong(params, "cumulativeSeconds"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logMissionFinished":
                    // A non-empty "failure" marks the mission as failed, with that text as the
                    // first argument. A missing or empty value logs completion instead. For
                    // example, failure "timeout" calls logMissionFailed("timeout", ...), while
                    // failure "" calls logMissionCompleted(...).
                    final String failure = ConfigUtil.getString(params, "failure");
                    if (!TextUtils.isEmpty(failure)) {
                        mAnalytics.logMissionFailed(failure,
                                ConfigUtil.getString(params, "missionID"),
                                ConfigUtil.getString(params, "missionType"),
                                ConfigUtil.getString(params, "missionTier"),
                                ConfigUtil.getLong(params, "hc"),
                                ConfigUtil.getLong(params, "sc"),
                                ConfigUtil.getLong(params, "cumulativeSeconds"),
                                ConfigUtil.getMap(params, "data"));
                    } else {
                        mAnalytics.logMissionCompleted(ConfigUtil.getString(params, "missionID"),
                                ConfigUtil.getString(params, "missionType"),
                                ConfigUtil.getString(params, "missionTier"),
                                ConfigUtil.getLong(params, "hc"),
                                ConfigUtil.getLong(params, "sc"),
                                ConfigUtil.getLong(params, "cumulativeSeconds"),
                                ConfigUtil.getMap(params, "data"));
                    }
                    break;
                case "logCurrencySink":
                    // The sink and source cases have the same shape. The sink describes the spend
                    // with item/itemCategory, and the source describes the gain with
                    // source/sourceType.
                    mAnalytics.logCurrencySink(ConfigUtil.getLong(params, "amount"),
                            ConfigUtil.getString(params, "currency"),
                            ConfigUtil.getString(params, "item"),
                            ConfigUtil.getString(params, "itemCategory"),
                            ConfigUtil.getString(params, "missionID"),
                            ConfigUtil.getString(params, "missionType"),
                            ConfigUtil.getString(params, "missionTier"),
                            ConfigUtil.getLong(params, "hc"),
                            ConfigUtil.getLong(params, "sc"),
                            ConfigUtil.getLong(params, "cumulativeSeconds"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logCurrencySource":
                    mAnalytics.logCurrencySource(ConfigUtil.getLong(params, "amount"),
                            ConfigUtil.getString(params, "currency"),
                            ConfigUtil.getString(params, "source"),
                            ConfigUtil.getString(params, "sourceType"),
                            ConfigUtil.getString(params, "missionID"),
                            ConfigUtil.getString(params, "missionType"),
                            ConfigUtil.getString(params, "missionTier"),
                            ConfigUtil.getLong(params, "hc"),
                            ConfigUtil.getLong(params, "sc"),
                            ConfigUtil.getLong(params, "cumulativeSeconds"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logAdvertisementLoaded":
                    // "success" defaults to true when the key is missing, so a load event without
                    // it counts as successful.
                    AnalyticsHelper.logAdvertisementLoaded(mAnalytics,
                            ConfigUtil.getString(params, "game_placement"),
                            ConfigUtil.getString(params, "network"),
                            ConfigUtil.getBoolean(params, "success", true),
                            ConfigUtil.getString(params, "ad_type"),
                            ConfigUtil.getString(params, "errorCode"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logAdvertisementShown":
                    AnalyticsHelper.logAdvertisementShown(mAnalytics,
                            ConfigUtil.getString(params, "game_placement"),
                            ConfigUtil.getString(params, "network"),
                            ConfigUtil.getString(params, "ad_type"),
                            ConfigUtil.getDouble(params, "pub_rev"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logAdvertisementClicked":
                    AnalyticsHelper.logAdvertisementClicked(mAnalytics,
                            ConfigUtil.getString(params, "game_placement"),
                            ConfigUtil.getString(params, "network"),
                            ConfigUtil.getString(params, "ad_type"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logAdvertisementShowAttempt":
                    AnalyticsHelper.logAdvertisementShowAttempt(mAnalytics,
                            ConfigUtil.getString(params, "game_placement"),
                            ConfigUtil.getString(params, "network"),
                            ConfigUtil.getString(params, "ad_type"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logAdvertisementDismissed":
                    AnalyticsHelper.logAdvertisementDismissed(mAnalytics,
                            ConfigUtil.getString(params, "game_placement"),
                            ConfigUtil.getString(params, "network"),
                            ConfigUtil.getString(params, "ad_type"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logAdvertisementOpportunity":
                    // reward_amount is read as a long; "missed" is read with no explicit default.
                    AnalyticsHelper.logAdvertisementOpportunity(mAnalytics,
                            ConfigUtil.getString(params, "game_placement"),
                            ConfigUtil.getString(params, "reward_item"),
                            ConfigUtil.getLong(params, "reward_amount"),
                            ConfigUtil.getBoolean(params, "missed"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "updatePPSValue":
                case "updateDPSValue": {
                    // The PPS and DPS updates share this code, and only isDeviceValue differs. It
                    // is true for updateDPSValue and false for updatePPSValue.
                    final boolean isDeviceValue = evt.action.equals("updateDPSValue");
                    final String name = ConfigUtil.getString(params, "field");
                    final String mapKey = ConfigUtil.getString(params, "mapKey");
                    final String fullType = ConfigUtil.getString(params, "type");
                    final String val = ConfigUtil.getString(params, "val");
                    final String op = ConfigUtil.getString(params, "agg");
                    final String reqId = ConfigUtil.getString(params, "requestId");
                    final String userID = ConfigUtil.getString(params, "userID");
                    mAnalytics.internal_updatePSValue(userID, isDeviceValue, name, mapKey, fullType, val, op, reqId);
                    break;
                }
                case "addIdentity": {
                    final String idKey = ConfigUtil.getString(params, "idKey");
                    final String idValue = ConfigUtil.getString(params, "idValue");
                    mAnalytics.internal_addGluIdentity(idKey, idValue);
                    break;
                }
                case "crossPromoAccountLink": {
                    final String srcBundleID = ConfigUtil.getString(params, "srcBundleID");
                    final String srcUserID = ConfigUtil.getString(params, "srcUserID");
                    mAnalytics.internal_crossPromoLink(srcBundleID, srcUserID);
                    break;
                }
                case "setRevID": {
                    final String revID = ConfigUtil.getString(params, "revID");
                    final String initialPlatform = ConfigUtil.getString(params, "initialPlatform");
                    // "synced" defaults to true when absent.
                    final boolean synced = ConfigUtil.getBoolean(params, "synced", true);
                    mAnalytics.internal_setRevID(revID, initialPlatform, synced);
                    break;
                }
                case "logFirebaseEvent":
                    final String eventName = ConfigUtil.getString(params, "eventName");
                    // The whole params map, including the eventName entry itself, is forwarded as
                    // the event payload.
                    mAnalytics.internal_logFirebaseEvent(eventName, params);
                    break;
                case "updateFirebaseAdsConsentStatus":
                    final boolean gdprApplies = ConfigUtil.getBoolean(params, "gdprApplies");
                    final boolean hasConsent = ConfigUtil.getBoolean(params, "hasConsent");
                    final boolean underAge = ConfigUtil.getBoolean(params, "underAgeUser", false);
                    // Personalized ads are allowed when GDPR does not apply, or when it applies
                    // and consent was given. gdprApplies=false gives true whatever hasConsent is;
                    // gdprApplies=true with hasConsent=false gives false. underAgeUser defaults to
                    // false, and the under-age status is set before the ads flag.
                    final boolean allowPersonalizedAds = !gdprApplies || hasConsent;
                    mAnalytics.internal_firebaseUpdateUnderAgeUserStatus(underAge);
                    mAnalytics.internal_firebaseAllowPersonalizedAds(allowPersonalizedAds);
                    break;
                case "logCrossPromoBlocked":
                    // This event reads "placement", "adType" and "extra", whereas the
                    // shown/clicked cases read "placementName" and "data".
                    AnalyticsHelper.logCrossPromoBlocked(mAnalytics,
                            ConfigUtil.getString(params, "placement"),
                            ConfigUtil.getString(params, "adType"),
                            ConfigUtil.getMap(params, "extra"));
                    break;
                case "logCrossPromoShown":
                    AnalyticsHelper.logCrossPromoShown(mAnalytics,
                            ConfigUtil.getString(params, "placementName"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "logCrossPromoClicked":
                    AnalyticsHelper.logCrossPromoClicked(mAnalytics,
                            ConfigUtil.getString(params, "placementName"),
                            ConfigUtil.getMap(params, "data"));
                    break;
                case "setUserConsentAttributes":
                    // The flags arrive as strings that default to "false". Only the exact text
                    // "true" counts, so "TRUE" or "1" is treated as false.
                    final String teenStr = ConfigUtil.getString(params, "teen", "false");
                    final String underAgeStr = ConfigUtil.getString(params, "underAge", "false");
                    final boolean isTeen = teenStr.equals("true");
                    final boolean isUnderAge = underAgeStr.equals("true");

                    // When neither flag is set, nothing is called; this path never turns targeted
                    // marketing back on.
                    if (!isUnderAge && !isTeen) {
                        // Do not opt-out of EA targeted marketing unless one of the above is set
                        break;
                    }

                    mAnalytics.shortcircuitEATargetedMarketingOff();
                    break;
                case "userAgedUp":
                    mAnalytics.userAgedUp();
                    break;
                case "setEATargetedMarketing":
                    // A missing key defaults to "true" and enables marketing. Any value other than
                    // exactly "true" disables it.
                    final String eaTargetedMarketingStr = ConfigUtil.getString(params, "eaTargetedMarketing", "true");
                    final boolean eaTargetedMarketing = eaTargetedMarketingStr.equals("true");
                    mAnalytics.setEATargetedMarketing(eaTargetedMarketing);
                    break;
                default:
                    // Only on CHANNEL_SDK does an unrecognized action raise an exception instead
                    // of being skipped.
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE.equals(evt.channel)) {
            // Forwards app foreground/background changes and destruction to Analytics; other
            // lifecycle actions are ignored.
            switch (evt.action) {
                case "resume":
                    mAnalytics.onResume();
                    break;
                case "pause":
                    mAnalytics.onPause();
                    break;
                case "destroy":
                    mAnalytics.destroy();
                    break;
            }
        } else if (CHANNEL_GLOBAL_SDK.equals(evt.channel)) {
            // The global channel handles only setUserID, through the same helper as the SDK
            // channel's setUserID.
            switch (evt.action) {
                case "setUserID":
                    setUserIdentifier(params);
                    break;
            }
        }
    }

    private void publishAnalyticsDeviceId(String deviceId, String source) {
        final Map<String, Object> data = CollectionUtil.createMap();
        // Each key is added only when its value is non-empty, so a null source from
        // getAnalyticsDeviceID adds no "source" entry. The device ID is stored in StringStore
        // regardless.
        CollectionUtil.putIfNotEmpty(data, "id", deviceId);
        CollectionUtil.putIfNotEmpty(data, "source", source);

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "analyticsDeviceID", null, data));

        StringStore.set(StringStore.Key.ANALYTICS_ID, deviceId);
    }

    private void publishRevenueId(String revID) {
        // Unlike the device ID, the revenue ID is always put under "id", even when empty. It is
        // then persisted under REV_ID.
        final Map<String, Object> data = Collections.singletonMap("id", revID);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "revenueID", null, data));

        StringStore.set(StringStore.Key.REV_ID, revID);
    }

    private void publishGAID(String gaid) {
        // The GAID, Android ID and App Set ID publishers only post on the bus and write nothing to
        // StringStore.
        final Map<String, Object> data = Collections.singletonMap("id", gaid);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "advertisingID", null, data));
    }

    private void publishAndroidId(String androidID) {
        final Map<String, Object> data = Collections.singletonMap("id", androidID);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "androidID", null, data));
    }

    private void publishAppSetId(String appSetId) {
        final Map<String, Object> data = Collections.singletonMap("id", appSetId);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "appSetId", null, data));
    }

    private void publishSessionId(String sessionID) {
        // Stores the ID and records it as the last published value, which onUpdateSessionId
        // compares against.
        final Map<String, Object> data = Collections.singletonMap("id", sessionID);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "sessionID", null, data));

        StringStore.set(StringStore.Key.SESSION_ID, sessionID);
        mPreviousSessionID = sessionID;
    }

    @Override
    public void onUpdateSessionId() {
        String currentSessionID = mAnalytics.getSessionIdentifier();
        if( currentSessionID != null &&
            currentSessionID.length() > 0 &&
            !currentSessionID.equals(mPreviousSessionID) ) {
            publishSessionId(mAnalytics.getSessionIdentifier());
        }
    }

    @Override
    public void internalTargetedAdsChanged(boolean internalTargetedAds) {
        // The payload is empty; the state is carried only by the action name,
        // internalTargetedAdsOn or internalTargetedAdsOff.
        final Map<String, Object> data = CollectionUtil.createMap();
        mEventBus.publish(
                mToken,
                new GluEventBus.Event(
                    CHANNEL_SDK_EVT,
                    internalTargetedAds ? "internalTargetedAdsOn" : "internalTargetedAdsOff",
                    null,
                    data));
    }

    @Override
    public void setPushToken(String pushNotificationsToken) {
        // Only publishes the token on the bus; nothing is stored.
        publishPushToken(pushNotificationsToken);
    }

    private void setUserIdentifier(Map<String, Object> data) {
        // Reads the identifier from the "id" key; both the SDK and global channels route their
        // setUserID here.
        mAnalytics.setUserIdentifier(ConfigUtil.getString(data, "id"));
    }

    private void publishPushToken(String pushToken) {
        final Map<String, Object> data = CollectionUtil.createMap();
        data.put("pushToken", pushToken);
        // The token is put into the map as given, without the non-empty check used for device IDs.
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "publishPushToken", null, data));
    }
}
