/*
 * Connects the app's tracking interface to the Singular SDK. The constructor stores settings and,
 * when IAP tracking is on, creates a Google revenue reporter that later receives receipts, user
 * ids, resume and destroy calls. init builds the SDK config from the keys, the debug flag, a deep
 * link intent and a custom user id, and onActivityResume runs it again with a null callback when a
 * new intent appears. Events pass an exclusion list before reaching the SDK, and ad revenue
 * arrives on an event bus channel once handleAdRevenueEvents has subscribed; destroy drops that
 * subscription. init and the two id setters share one custom user id, and the setters ignore a
 * repeat of the current id.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

import csdk.gluapptracking.DeepLinkActivity;
import csdk.gluapptracking.DeepLinkEvent;
import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.IRevenueReportingImpl;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.revenue.GoogleRevenueReportingImpl;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class GluSingular implements IGluAppTracking, IGluAppTrackingInternal, GluEventBus.IEventHandler {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    private final Activity mActivity;
    private final Context mApplicationContext;
    /**
     * Intent last used to configure the SDK; onActivityResume compares the activity's current
     * intent with it by reference to decide whether to re-run init.
     */
    private Intent mMainIntent;
    private final String mApiKey;
    private final String mApiSecret;
    private final boolean mIsDebug;
    private final boolean mSendRevID;
    private final boolean mSendUserID;
    /**
     * Custom user id given to the SDK: null until the first init or setter, "" after an init with
     * sendUserID off, otherwise the last id set. Any non-null value makes later inits reuse it.
     */
    private String mCustomUserID;
    private String mUserIDFromRTConfig;
    private final String mNotificationService;
    /**
     * Event names that logEvent drops; entries are compared as Strings, case sensitively.
     */
    private List<Object> mEventExclusionList;
    private final boolean mShouldLogAdRevenue;
    private final boolean mShouldLogZeroRevenue;
    private final boolean mShouldTrackIapRevenue;
    private final boolean mShouldTrackWebStoreRevenue;
    private final boolean mShouldTrackOfferWallRevenue;
    private final boolean mShouldReportRevenueInUSD;
    private GluEventBus mEventBus = null;
    /**
     * Token returned by the event bus in handleAdRevenueEvents and handed back in destroy to
     * unsubscribe.
     */
    private Object mToken;
    /**
     * Handler id and channel name for the ad revenue subscription; publishers must post on this
     * exact channel string for handleEvent to act.
     */
    private static  final String ID_HANDLER = "@csdk.gluAppTracking.singular";
    private static  final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";
    private IAppTrackingListener mListener = null;
    /**
     * Non-null only when IAP revenue tracking was on at construction; every use also checks that
     * flag.
     */
    private IRevenueReportingImpl mRevenueReportingImpl = null;

    public GluSingular(final Activity activity,
                       final String apiKey,
                       final String apiSecret,
                       final boolean isDebug,
                       final boolean sendRevID,
                       final String notificationService,
                       List<Object> eventExclusionList,
                       final boolean shouldLogAdRevenue,
                       final boolean shouldLogZeroRevenue,
                       final boolean sendUserID,
                       final String userIDFromRTConfig,
                       final String iapReceiptEnvironment,
                       final String iapValidationEndpoint,
                       final boolean shouldTrackIapRevenue,
                       final boolean shouldTrackWebStoreRevenue,
                       final boolean shouldTrackOfferWallRevenue,
                       final boolean shouldReportRevenueInUSD) {
        // The API secret is masked so it never reaches the log
        YLoggers.ctor(mLog, activity, apiKey, "<redacted>", isDebug);
        mActivity = activity;
        mApplicationContext = activity.getApplicationContext();
        mMainIntent = activity.getIntent();
        mApiKey = apiKey;
        mApiSecret = apiSecret;
        mIsDebug = isDebug;
        mSendRevID = sendRevID;
        mSendUserID = sendUserID;
        mUserIDFromRTConfig = userIDFromRTConfig;
        mNotificationService = notificationService;
        mEventExclusionList = eventExclusionList;
        // A null list is replaced by a new one; otherwise the two virtual currency names are
        // appended to the same list object the caller passed. Either way
        // logEvent("earn_virtual_currency") never reaches the SDK.
        if(eventExclusionList == null){
            mEventExclusionList = new ArrayList<>();
        }
        mEventExclusionList.add("spend_virtual_currency");
        mEventExclusionList.add("earn_virtual_currency");
        mShouldLogAdRevenue=shouldLogAdRevenue;
        mShouldLogZeroRevenue=shouldLogZeroRevenue;
        mShouldTrackIapRevenue=shouldTrackIapRevenue;
        mShouldTrackWebStoreRevenue=shouldTrackWebStoreRevenue;
        mShouldTrackOfferWallRevenue=shouldTrackOfferWallRevenue;
        mShouldReportRevenueInUSD=shouldReportRevenueInUSD;
        // The receipt environment and validation endpoint are used only here, so with IAP tracking
        // off they have no effect.
        if (mShouldTrackIapRevenue){
            mRevenueReportingImpl = new GoogleRevenueReportingImpl(activity, iapReceiptEnvironment, iapValidationEndpoint);
        }

    }


    @Override
    public void init(@org.jetbrains.annotations.Nullable final  IAppTrackingInternalCallback callback) {

        // Debug mode turns on SDK logging at level 3; otherwise the config's own logging settings
        // stay.
        SingularConfig config = new SingularConfig(mApiKey, mApiSecret);
        if (mIsDebug) {
            config.enableLogging = true;
            config.logLevel = 3;
        }
        // A deep link intent left by DeepLinkActivity is taken once and cleared, so a later init
        // falls back to the main intent unless a new link arrives.
        Intent deepLinkIntent = DeepLinkActivity.mDeepLinkIntent;
        DeepLinkActivity.mDeepLinkIntent = null;
        if (deepLinkIntent == null) {
            deepLinkIntent = mMainIntent;
        }
        // Each resolved link, with its passthrough and deferred flag, goes to the listener set at
        // resolution time; with no listener the result is dropped.
        config.withSingularLink(deepLinkIntent, new SingularLinkHandler() {
            @Override
            public void onResolved(SingularLinkParams params) {
                if (mListener != null) {
                    final String deeplinkUrl = params.getDeeplink();
                    final String pass = params.getPassthrough();
                    final boolean isDeferred = params.isDeferred();
                    mListener.onDeepLinkEvent(new DeepLinkEvent(deeplinkUrl, pass, isDeferred));
                }
            }
        });
        // With sendUserID off, the id is forced to empty so session_attribution is not logged
        // below. internal_SetUserID then leaves it unchanged.
        // Once an id is in use (set by an earlier init or a setter), a later init keeps it.
        final boolean keepUserID = mCustomUserID != null;
        if (keepUserID){
            config.customUserId = mCustomUserID;
        } else if (mSendUserID){
            if(mIsDebug) {
                mLog.d("SINGULAR.INIT", null, null, "sendUserID : true, Set Custom UserID " + mUserIDFromRTConfig, true);
            }
            mCustomUserID = mUserIDFromRTConfig;
            config.customUserId = mCustomUserID;
        }else {
            if(mIsDebug) {
                mLog.d("SINGULAR.INIT", null, null, "sendUserID : false, setting an empty userID", true);
            }
            mCustomUserID = "";
            config.customUserId = "";
        }

        // Runs on every init, including re-runs from onActivityResume, each time with a freshly
        // built config.
        Singular.init(mApplicationContext, config);

        // session_attribution is sent only when this init picked a new non-empty id: sendUserID on
        // with a config id "u1" logs it, while a null or "" config id, or a kept id, does not.
        if(!keepUserID && !Common.isNullOrEmpty(mCustomUserID)){
            logSessionAttributionEvent();
        }
        // callback is null when init is re-run from onActivityResume: the revenue reporter keeps its
        // callback, and the status is published only on the first init.
        if(mShouldTrackIapRevenue && mRevenueReportingImpl != null && callback != null){
            mRevenueReportingImpl.init(callback);
        }
        // Only the first init, which has a callback, reports onInit and a map of the three revenue
        // tracking flags.
        if (callback != null){
            callback.onInit("4.3.0-566dd05");
            Map<String, Object>  data = Common.createMap();
            data.put("trackIapRevenue", mShouldTrackIapRevenue);
            data.put("trackWebStoreRevenue", mShouldTrackWebStoreRevenue);
            data.put("trackOfferWallRevenue", mShouldTrackOfferWallRevenue);
            callback.publishRevenueReportingStatusUpdated( data);
        }
    }
    /**
     * Goes through logEvent, so the exclusion list applies to this event too.
     */
    private void logSessionAttributionEvent(){
        logEvent("session_attribution");
    }

    @Override
    public void destroy() {
        // mEventBus is set only by handleAdRevenueEvents, so without that call there is nothing to
        // unsubscribe.
        if (mEventBus != null){
            mEventBus.unsubscribe(mToken);
        }
        if(mShouldTrackIapRevenue && mRevenueReportingImpl != null){
            mRevenueReportingImpl.destroy();
        }
    }

    @Override
    public void trackRevenue(String currency, double price, Map<String, Object> extra) {
        YLoggers.method(mLog, currency, price, extra);
        // A null extra becomes an empty map; currency and price go to the SDK unchanged.
        Singular.revenue(currency, price, extra != null ? extra : new HashMap<String, Object>());
    }

    /**
     * Rewrites extra in place before sending it as USD revenue: productId is added as iap_pack
     * unless one is present, and amt is renamed p_amt. For example "gems_100" with {amt=4.99} ends
     * as {p_amt=4.99, iap_pack=gems_100}, and a null extra becomes {iap_pack=gems_100}.
     */
    @Override
    public void trackRevenueInUsd(String productId, double priceInUSD, Map<String, Object> extra) {
        YLoggers.method(mLog, productId, priceInUSD, extra);
        if (extra == null){
            extra = new HashMap<>();
        }
        if(!extra.containsKey("iap_pack")){
            extra.put("iap_pack", productId);
        }
        if(extra.containsKey("amt")){
            Object amtValue = extra.get("amt");
            extra.remove("amt");
            extra.put("p_amt", amtValue);
        }
        mLog.d("SINGULAR.TRACK.REVENUE", null, null, "priceInUSD", priceInUSD, "extra", extra);
        Singular.revenue("USD", priceInUSD, extra);
    }
    
    @Override
    public void trackRevenue(String productId, String receipt, Map<String, Object> extra) {
        YLoggers.method(mLog, productId, receipt, extra);
        if(mShouldTrackIapRevenue && mRevenueReportingImpl != null){
            mRevenueReportingImpl.trackRevenue(productId, receipt, extra);
        }
    }

    @Override
    public void internal_trackRevenue(String productId, String currency, double price, double priceInUSD, Map<String, Object> extra) {
        YLoggers.method(mLog, productId, currency, price, priceInUSD, extra);

        // The USD flag picks the route: on, priceInUSD goes out as USD and currency and price are
        // ignored; off, the local currency and price go out after the same extra rewrite. ("pack",
        // "EUR", 4.49, 4.99, null) sends 4.99 USD when on and 4.49 EUR when off.
        if (mShouldReportRevenueInUSD) {
            this.trackRevenueInUsd(productId, priceInUSD, extra);
        }
        else {
            // Tag the product id and rename "amt" to "p_amt" before reporting
            if (extra == null){
                extra = new HashMap<>();
            }
            if(!extra.containsKey("iap_pack")){
                extra.put("iap_pack", productId);
            }
            if(extra.containsKey("amt")){
                Object amtValue = extra.get("amt");
                extra.remove("amt");
                extra.put("p_amt", amtValue);
            }
            mLog.d("SINGULAR.TRACK.REVENUE", null, null, "currency",currency,"price", price,  "extra", extra);
            this.trackRevenue(currency, price, extra);
        }
    }

    private boolean excludeEvent(String eventName){
        if(mEventExclusionList != null){
            int count = mEventExclusionList.size();
            for (int ndx = 0; ndx < count; ndx++) {
                if (((String) mEventExclusionList.get(ndx)).equals(eventName)) {
                   return true;
                }

            }
        }
        return false;
    }

    @Override
    public void logEvent(String eventName) {
        // Excluded names return before logging, so they leave no trace in the local log either.
        if(excludeEvent(eventName)){
            return;
        }
        YLoggers.method(mLog, eventName);
        Singular.event(eventName);
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> data) {
        if(excludeEvent(eventName)){
            return;
        }
        YLoggers.method(mLog, eventName, data);
        try {
            // data is turned into a JSON string and parsed back into a JSONObject; a JSONException
            // only logs an error and the event is not sent.
            String extraJson = JsonUtil.toJson(data);
            Singular.eventJSON(eventName, new JSONObject(extraJson));
        } catch (JSONException e){
            mLog.e("LOG.EVENT.ERROR", "singular", null, "m", "error logging event with extra data");
        }
    }

    @Override
    public void onPause() {
        // The SDK lifecycle calls are made here only below API level 14; on newer levels these
        // methods skip them.
        if (Build.VERSION.SDK_INT < 14) {
            Singular.onActivityPaused();
        }
    }

    @Override
    public void onResume() {
        if (Build.VERSION.SDK_INT < 14) {
            Singular.onActivityResumed();
        }
        // Unlike the SDK call above, the revenue reporter is resumed on every API level.
        if(mShouldTrackIapRevenue && mRevenueReportingImpl != null){
            mRevenueReportingImpl.onResume();
        }
    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {
        // A pending deep link intent always forces a re-init; otherwise re-init happens only when
        // the activity holds a different Intent object than the one last used, and the same object
        // returns early.
        if (DeepLinkActivity.mDeepLinkIntent != null) {
            // A pending deep link intent is picked up by init
        } else {
            Intent newIntent = mActivity.getIntent();
            if (newIntent == mMainIntent) {
                // The same intent was already used to initialize
                // the SDK, skip
                return;
            }
            mMainIntent = newIntent;
        }

        // With a null callback init skips the revenue reporter setup and status callbacks, and a
        // user id already set is kept.
        init(null);
    }

    @Override
    public void setPushToken(String pushNotificationsToken) {
        YLoggers.method(mLog, pushNotificationsToken);

        // The token goes to the FCM or GCM setter according to the configured service name,
        // ignoring case; any other name drops it.
        if (isFcm()) {
            Singular.setFCMDeviceToken(pushNotificationsToken);
        } else if (isGcm()) {
            Singular.setGCMDeviceToken(pushNotificationsToken);
        }
    }

    @Override
    public void setGlobalProperty(String key, String value, boolean overrideExisting) {
        Singular.setGlobalProperty(key, value, overrideExisting);
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties){

    }

    @Override
    public void setAppTrackingListener(IAppTrackingListener listener) {
        mListener = listener;
    }


    @Override
    public void internal_SetRevID(String revID) {
        YLoggers.method(mLog, revID);
        // Only with sendRevID on: a rev id equal to the current id is ignored, otherwise it
        // replaces the custom user id, is pushed to the SDK and triggers session_attribution. It
        // shares mCustomUserID with internal_SetUserID, so whichever runs last decides the id.
        if (mSendRevID) {
            if(mIsDebug) {
                mLog.d("SINGULAR.CUSTOM.USERID", null, null, "sendRevID" ,true);
            }
            if(mCustomUserID != null && mCustomUserID.equals(revID)) return;
            mCustomUserID = revID;
            Singular.setCustomUserId(revID);
            logSessionAttributionEvent();
        }
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

    }


    @Override
    public void internal_logAdRevenueInUSD(double adRevenue) {
        // Ad revenue amounts go to the SDK as custom revenue under a fixed name in USD; with the
        // flag off they are only noted in the debug log.
        if (mShouldLogAdRevenue) {
            if(mIsDebug) {
                mLog.d("SINGULAR.AD.REVENUE", null, null, "v", adRevenue);
            }
            Singular.customRevenue("glu_ad_revenue", "USD", adRevenue);
        }else{
            if(mIsDebug) {
                mLog.d("SINGULAR.AD.REVENUE", null, null, "disabled" ,true);
            }
        }
    }

    @Override
    public void internal_SetUserID(String userID) {
        YLoggers.method(mLog, userID);
        // With sendUserID on, a repeat of the current id returns early and skips the revenue
        // reporter as well; with it off, the reporter receives every id while the SDK gets none.
        if (mSendUserID) {
            if(mIsDebug) {
                mLog.d("SINGULAR.CUSTOM.USERID", null, null, "sendUserID" ,true);
            }
            if(mCustomUserID != null && mCustomUserID.equals(userID)) return;
            mCustomUserID = userID;
            Singular.setCustomUserId(userID);
            logSessionAttributionEvent();
        }
        if(mShouldTrackIapRevenue && mRevenueReportingImpl != null){
            mRevenueReportingImpl.setUserID(userID);
        }
    }

    private boolean isFcm() {
        return mNotificationService.equalsIgnoreCase("fcm");
    }

    private boolean isGcm() {
        return mNotificationService.equalsIgnoreCase("gcm");
    }

    /**
     * Subscribes this object on the ad revenue channel so handleEvent receives its events; the
     * token is kept for destroy.
     */
    public void handleAdRevenueEvents(@NotNull GluEventBus gluEventBus) {
        YLogger logger = YLoggerFactory.getLogger("GluSingular");
        logger.d("Register ad revenue listener", null, null, null, null);
        mEventBus = gluEventBus;
        List<String> channels = new ArrayList<>();
        channels.add(CHANNEL_SINGULAR_EVT);
        mToken = gluEventBus.subscribe(GluEventBus.GLOBAL_TOKEN, ID_HANDLER, channels, this);
    }
    /**
     * IAP event subscription is left to the reporter, which exists only when IAP tracking is on;
     * otherwise nothing subscribes.
     */
    public void handleIAPEvents(@NotNull GluEventBus gluEventBus) {

        if(mRevenueReportingImpl != null){
            mRevenueReportingImpl.handleIAPEvents(gluEventBus);
        }

    }

    @Override
    public void handleEvent(GluEventBus gluEventBus, Object token, String id, GluEventBus.Event event) {
        Map<String, ?> d = event.data;
        String channel = event.channel;

        // Events on other channels are ignored; on this channel only singularAdRevenueReport is
        // accepted and any other action throws UnsupportedOperationException. Without an extra map
        // in the payload nothing is logged.
        if (CHANNEL_SINGULAR_EVT.equals(channel)) {
            if(event.action.equals("singularAdRevenueReport")) {

                Map<String,Object> data = ConfigUtil.getMap(d, "extra", null);
                if(data != null) {
                    logAdRevenue(data, mShouldLogZeroRevenue);
                }
            } else {
                throw new UnsupportedOperationException();
            }
        }
    }
    private static void logAdRevenue(@NotNull Map<String,Object> impressionData, boolean shouldLogZeroRevenue) {
        String ad_platform = ConfigUtil.getString(impressionData, "ad_platform", null);
        String ad_currency = ConfigUtil.getString(impressionData,"ad_currency", null);
        double ad_revenue = ConfigUtil.getDouble(impressionData,"ad_revenue", 0d);


        // An impression needs a platform and a currency; a missing revenue reads as 0 and, like a
        // zero value, is dropped unless zero revenue logging is on. {ad_platform=x,
        // ad_currency=USD} alone is reported at 0 only when shouldLogZeroRevenue is true.
        if (ad_platform == null || ad_currency == null   ||
                (ad_revenue == 0d && !shouldLogZeroRevenue) ) {
            YLoggerFactory.getLogger("GluSingular").d("SINGULAR.AD.REVENUEINFO.ERROR", null, null, "v", impressionData);
            return;
        }
        // The optional keys below carry the builder method names and are copied only when present,
        // so absent keys leave those fields unset.
        SingularAdData singularAdData = new SingularAdData(ad_platform, ad_currency, ad_revenue);
        {
            String ad_unit_id = ConfigUtil.getString(impressionData,"withAdUnitId", null);
            if (ad_unit_id != null) {
                singularAdData.withAdUnitId(ad_unit_id);
            }

        }
        {
            String ad_unit_name = ConfigUtil.getString(impressionData,"withAdUnitName", null);
            if (ad_unit_name != null) {
                singularAdData.withAdUnitName(ad_unit_name);
            }

        }
        {
            String impression_id = ConfigUtil.getString(impressionData,"withImpressionId", null);
            if (impression_id != null) {
                singularAdData.withImpressionId(impression_id);
            }

        }
        {
            String network_name = ConfigUtil.getString(impressionData,"withNetworkName", null);
            if (network_name != null) {
                singularAdData.withNetworkName(network_name);
            }
        }
        {
            String ad_placement_name = ConfigUtil.getString(impressionData,"withAdPlacementName", null);
            if (ad_placement_name != null) {
                singularAdData.withAdPlacementName(ad_placement_name);
            }
        }
        {
            String ad_type = ConfigUtil.getString(impressionData, "withAdType", null);
            if (ad_type != null) {
                singularAdData.withAdType(ad_type);
            }
        }

        YLoggerFactory.getLogger("GluSingular").d("SINGULAR.AD.REVENUEINFO", null, null, "v", singularAdData.toString());
        Singular.adRevenue(singularAdData);
    }

}
