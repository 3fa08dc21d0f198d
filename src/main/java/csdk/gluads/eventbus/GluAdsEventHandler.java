/*
 * Bridges an IAdvertising implementation and the event bus in both directions. handleEvent turns
 * lifecycle and SDK channel events into IAdvertising calls: pause, resume and destroy, privacy
 * status, rewards, frequency, cross-promo and sessions. onPlacementEvent and onRewardReceived take
 * the ad side's callbacks and republish them on #csdk.gluAds.evt. Three placement lists track
 * rewarded interstitials that events ask for: loading, ready, and show once loaded. Placements
 * move between these lists as load results arrive, while the LoadingScreen given to onInit covers
 * the wait.
 */
package csdk.gluads.eventbus;

import android.text.TextUtils;

import csdk.gluads.IAdvertising;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class GluAdsEventHandler implements GluEventBus.IEventHandler {

    private final static String ID_HANDLER         = "@csdk.gluAds";
    private final static String CHANNEL_SDK        = "#csdk.gluAds";
    private final static String CHANNEL_SDK_EVT    = "#csdk.gluAds.evt";
    private final static String CHANNEL_LIFECYCLE  = "#eb.lifecycle";
    private final static String CHANNEL_GLOBAL_SDK = "#sdk";

    private final GluEventBus   mEventBus;
    private final IAdvertising  mAdvertising;

    /**
     * Kept across calls. requestRulesConfig with a null argument resends the last stored default,
     * which starts out empty.
     */
    private String mDefaultFrequencyConfig = "";

    /**
     * When set, every showFinished event, failed or not, triggers a fresh rules config request.
     */
    private boolean mAutoRulesTagFetchOnShow = false;
    /**
     * When set, handleCrossPromotionTag passes the event's impressionMapping to each cross-promo
     * update; otherwise it passes null.
     */
    private boolean mEnabledImpressionMapping = false;
    /**
     * Placements whose rewarded interstitial load an event started; an entry leaves this list when
     * its loadFinished arrives, whether the load failed or succeeded.
     */
    private ArrayList<String> loadingPlacementsIAM = new ArrayList<String>();
    /**
     * Placements loaded and waiting for a show request; rewardedInterstitialIAMShowWhenReady shows
     * one and removes it.
     */
    private ArrayList<String> readyPlacementsIAM = new ArrayList<String>();
    /**
     * Placements whose show was asked for before the load finished; the first successful load
     * shows them.
     */
    private ArrayList<String> showOnceLoadedPlacementsIAM = new ArrayList<String>();
    private LoadingScreen mLoadingScreen;

    private Object mToken;

    private GluAdsEventHandler(GluEventBus eventBus, IAdvertising advertising) {
        mEventBus = eventBus;
        mAdvertising = advertising;
    }

    public static GluAdsEventHandler subscribe(GluEventBus eventBus, Object token, IAdvertising advertising) {
        GluAdsEventHandler ret = new GluAdsEventHandler(eventBus, advertising);
        ret.mToken = eventBus.subscribe(
                token,
                ID_HANDLER,
                Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK),
                ret
        );
        return ret;
    }

    public void onInit(String version, LoadingScreen loadingScreen) {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAds");
        data.put("version", version);
        // Announces the SDK name and version on #sdk.evt.
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, data));
        // Fresh lists drop any pending placement state from an earlier initialisation.
        loadingPlacementsIAM      = new ArrayList<String>();
        readyPlacementsIAM        = new ArrayList<String>();
        showOnceLoadedPlacementsIAM = new ArrayList<String>();
        mLoadingScreen = loadingScreen;
    }

    public void onDestroy() {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAds");
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "destroyed", null, data));
        mEventBus.unsubscribe(mToken);
    }

    public void requestRewardConfig(String defaultRewardConfig) {
        Map<String, Object> data = Collections.singletonMap("rewardConfig", (Object)defaultRewardConfig);
        GluEventBus.Event evt = new GluEventBus.Event("#csdk.gluAds.evt", "rewardConfigRequested", null, data);
        mEventBus.publish(mToken, evt);
    }

    public void requestRulesConfig(String defaultFrequencyConfig, String sessionID){
    	// A null argument keeps the stored default, so session changes, load failures and finished
    	// shows resend the last known config.
    	if(defaultFrequencyConfig != null) {
            mDefaultFrequencyConfig = defaultFrequencyConfig;
        }

        Map<String, Object> data = Common.createMap();
        data.put("frequencyConfig", mDefaultFrequencyConfig);
        if (sessionID != null) {
            data.put("sessionID", sessionID);
        }
        GluEventBus.Event evt = new GluEventBus.Event(
                "#csdk.gluAds.evt", "rulesConfigRequested", null, data);
        mEventBus.publish(mToken, evt);
    }

    public void enableAutoRulesTagFetchOnShow(){
        mAutoRulesTagFetchOnShow = true;
    }

    public void enableImpressionMapping(){
        mEnabledImpressionMapping = true;
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) {
        final Map<String, Object> data = evt.data;
        // Unknown actions are ignored on each channel, and the subscribed #sdk channel has no
        // branch here.
        if (CHANNEL_LIFECYCLE.equals(evt.channel)) {
            switch (evt.action) {
                case "destroy":
                    mAdvertising.destroy();
                    break;
                case "pause":
                    mAdvertising.onPause();
                    break;
                case "resume":
                    mAdvertising.onResume();
                    break;
            }
        } else if (CHANNEL_SDK.equals(evt.channel)) {
            switch (evt.action) {
                case "updateGDPRConsentStatus":
                    // Each privacy flag counts as false when the event leaves it out.
                    Boolean gdprApplies = ConfigUtil.getBoolean(data, "gdprApplies", false);
                    Boolean hasConsent = ConfigUtil.getBoolean(data, "hasConsent", false);
                    Boolean ccpaApplies = ConfigUtil.getBoolean(data, "ccpaApplies", false);
                    Boolean ccpaOptOut = ConfigUtil.getBoolean(data, "ccpaOptOut", false);
                    Boolean underAgeUser = ConfigUtil.getBoolean(data, "underAgeUser", false);
                    mAdvertising.internal_updatePrivacyStatus(new PrivacyStatus(gdprApplies, hasConsent, ccpaApplies, ccpaOptOut, underAgeUser));
                    break;
                case "setUserID":
                    setGemsData(data);
                    break;
                case "offerWallPreLoad":
                    offerWallIAMPreLoad(data);
                    break;
                case "offerWallShowWhenReady":
                    offerWallIAMShowWhenReady(data);
                    break;
                case "rewardedInterstitialPreLoad":
                    rewardedInterstitialIAMPreLoad(data);
                    break;
                case "rewardedInterstitialShowWhenReady":
                    rewardedInterstitialIAMShowWhenReady(data);
                    break;
                case "updateRewardList":
                    mAdvertising.internal_updateRewardList(data);
                    break;
                case "updateFrequency":
                    mAdvertising.internal_updateAdsFrequency(ConfigUtil.getMap(data, "frequency", Collections.EMPTY_MAP));
                    break;
                case "updateCrossPromo":
                    handleCrossPromotionTag(data);
                    break;
                case "sessionID":
                    // A new session re-requests the rules with the stored default config and the
                    // new id, then tells the advertising side.
                    String sessionID = ConfigUtil.getString(data, "id", null);
                    requestRulesConfig(null, sessionID);
                    mAdvertising.internal_onNewSession();
                    break;
            }
        }
    }

    public void onPlacementEvent(PlacementEvent event) {
        final Map<String, Object> data = Common.createMap();
        data.put("placement", event.placement);
        // The mediation network is promoted to the top-level "network" key and removed from the
        // extras copy, so it is not sent twice.
        data.put("network", ConfigUtil.getString(event.extra, "mediationNetwork"));
        data.put("adType", event.advertisementType);

        final Map<String, Object> extraData = Common.createMap();
        // Copying into extraData means removing keys here leaves event.extra unchanged.
        if (event.extra != null) {
            extraData.putAll(event.extra);
            extraData.remove("mediationNetwork");
        }

        final GluEventBus.Event evt = new GluEventBus.Event();
        evt.channel = CHANNEL_SDK_EVT;

        if(event.status.equals("loadFinished")){

            // The loading screen closes when any event-requested rewarded interstitial load
            // finishes, whether the load succeeded or failed.
            if (loadingPlacementsIAM.contains(event.placement)){
                if (event.advertisementType.equals("rewardedInterstitial") && mLoadingScreen != null && mLoadingScreen.isShowing()){
                    mLoadingScreen.dismiss();
                }
            }

            if (event.error != null){
                // Only the cause's message is forwarded as errorCode, so an error without a cause
                // adds none.
                if (event.error.getCause() != null){
                    extraData.put("errorCode", event.error.getCause().getMessage());
                }
                evt.action = "advertisementFailedToLoad";
                //refresh the frequency rules config when the failure asks for it
                if(ConfigUtil.getBoolean(event.extra, "frequencyRefreshRequired", false)){
                    // A failure flagged this way re-requests the rules with the stored default
                    // frequency config.
                    event.extra.remove("frequencyRefreshRequired");
                    requestRulesConfig(null, null);
                }
            }else{
                evt.action = "advertisementLoaded";

                if (loadingPlacementsIAM.contains(event.placement)){
                    // A pending show request is served at once, and otherwise the placement is
                    // parked as ready. For example, ShowWhenReady("p") before the load puts p in
                    // loading and showOnce. A successful loadFinished for p then shows it and
                    // removes p from both lists.
                    if (showOnceLoadedPlacementsIAM.contains(event.placement)){
                        mAdvertising.show("rewardedInterstitial", event.placement, null);
                        showOnceLoadedPlacementsIAM.remove(event.placement);
                    } else {
                        readyPlacementsIAM.add(event.placement);
                    }
                }
            }

            // Removal comes after the branches above because they test membership in this list
            // first.
            if (loadingPlacementsIAM.contains(event.placement)){
                loadingPlacementsIAM.remove(event.placement);
            }

        }else if(event.status.equals("showStarted")){
            if (event.error == null) {
                evt.action = "advertisementShown";
                String adNetwork = ConfigUtil.getString(event.extra, "adNetwork");
                if (!TextUtils.isEmpty(adNetwork))
                    extraData.put("servedByAdNetwork", adNetwork);
            }
        }else if(event.status.equals("showBlocked")){
            if (event.error == null){
                evt.action = "crossPromoBlocked";
            }
        }else if(event.status.equals("showFinished")){
            if (event.error == null)
                evt.action = "advertisementDismissed";
            
            // Runs whether or not the show reported an error.
            if(mAutoRulesTagFetchOnShow){
                requestRulesConfig(null, null);
            }
        }else if(event.status.equals("clicked")){
            if (event.error == null)
                evt.action = "advertisementClicked";
        }else if(event.status.equals("singularAdRevenueReport")){
            if (event.error == null)
                evt.action = "singularAdRevenueReport";
        }else if (event.status.equals("showAttempt")){
            // showAttempt is published even when an error is set.
            evt.action = "advertisementShowAttempt";
        }

        // An empty action means either an unmatched status or an error on a status that publishes
        // only on success, and then nothing is sent.
        if (!TextUtils.isEmpty(evt.action)) {
            data.put("extra", extraData);
            evt.data = data;
            mEventBus.publish(mToken, evt);
        }
    }

    public void onRewardReceived(Reward reward) {
        Map<String, Object> data = Common.createMap();
        data.put("placement", reward.placement);
        data.put("network", reward.mediationNetwork);
        data.put("adType", reward.advertisementType);
        data.put("item", reward.item);
        data.put("amount", reward.amount);
        mEventBus.publish(mToken, new GluEventBus.Event("#csdk.gluAds.evt", "rewardReceived", null, data));
    }

    private void setGemsData(Map<String, Object> data) {
        String userId = ConfigUtil.getString(data, "id");
        if(userId != null) mAdvertising.internal_setGemsData(userId, null);
    }

    private void offerWallIAMPreLoad(Map<String, Object> data){ }
    private void offerWallIAMShowWhenReady(Map<String, Object> data){
        // The placement defaults to "*" when the event gives none, and the show request goes
        // straight to the advertising side.
        String placement = ConfigUtil.getString(data, "placement", "*");
        mAdvertising.show("offerWall", placement, null);
    }

    private void rewardedInterstitialIAMPreLoad(Map<String, Object> data){
        String placement = ConfigUtil.getString(data, "placement", "*");
        // A repeated preload for a placement already loading starts no second load.
        if (!loadingPlacementsIAM.contains(placement)) {
            loadingPlacementsIAM.add(placement);
            mAdvertising.load("rewardedInterstitial", placement, null);
        }
    }
    private void rewardedInterstitialIAMShowWhenReady(Map<String, Object> data){
        String placement = ConfigUtil.getString(data, "placement", "*");
        // A ready ad is shown at once and consumed. Otherwise a load is started if none is
        // running, the show is deferred until loadFinished, and the loading screen is shown on the
        // UI thread.
        if (readyPlacementsIAM.contains(placement)) {
            mAdvertising.show("rewardedInterstitial", placement, null);
            readyPlacementsIAM.remove(placement);
        }
        else {
            if (!loadingPlacementsIAM.contains(placement)){
                loadingPlacementsIAM.add(placement);
                mAdvertising.load("rewardedInterstitial", placement, null);
            }

            // Duplicates are kept out, so one finished load yields one show.
            if (!showOnceLoadedPlacementsIAM.contains(placement)) showOnceLoadedPlacementsIAM.add(placement);
            if (mLoadingScreen != null) {
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingScreen.show();
                    }
                });
            }
        }
    }

    private void handleCrossPromotionTag(Map<String, Object> data){
        // Both ad types start with an empty mapping, so each receives an update, an empty one when
        // crossPromo is false or the tag leaves the type out.
        Map<String, Object> placementMappingApply = Common.createMap();
        placementMappingApply.put("rewardedInterstitial", Collections.EMPTY_MAP);
        placementMappingApply.put("interstitial", Collections.EMPTY_MAP);

        boolean crossPromo = ConfigUtil.getBoolean(data, "crossPromo", false);
        if (crossPromo){
            Map<String, Object> placementMapping = ConfigUtil.getMap(data, "crossPromoPlacementMapping", Collections.EMPTY_MAP);
            for (Map.Entry<String, Object> entry: placementMapping.entrySet())
            {
                // Tag entries replace the defaults and may add further ad types; their values are
                // cast to maps without a check.
                placementMappingApply.put(entry.getKey(), (Map<String, Object>) entry.getValue());
            }
        }

        Map<String, Object> impressionMapping = null;
        if (mEnabledImpressionMapping){
            impressionMapping = ConfigUtil.getMap(data, "impressionMapping");
        }

        for (Map.Entry<String, Object> entry: placementMappingApply.entrySet())
        {
            // One update is sent per ad type in the merged mapping, all with the same impression
            // mapping.
            mAdvertising.internal_updateCrossPromotion(entry.getKey(), (Map<String, Object>) entry.getValue(), impressionMapping);
        }
    }
}
