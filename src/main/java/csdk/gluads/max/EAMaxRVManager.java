/*
 * Loads and shows AppLovin MAX rewarded ads for the "rewardedInterstitial" ad type and turns SDK
 * callbacks into placement events and reward callbacks. load checks for a user id and a mapped ad
 * unit, then either goes through the cross-promo target check or calls directLoad, which attaches
 * one EAMaxRVListener per ad unit and starts the SDK load. show re-checks isLoaded, resolves the
 * placement name and reward through the shared rewards map, and passes base64 custom data to the
 * SDK. A user id or gems data must be set first, because mHasUserID gates both isLoaded and load.
 */
package csdk.gluads.max;

import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.PlacementInfo;
import csdk.gluads.util.RewardUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public class EAMaxRVManager extends EAMaxManagerBase {
    /**
     * Set to true only by setUserIdentifier with a non-empty id or by internal_setGemsData after a
     * successful parse, and never set back to false.
     */
    private boolean mHasUserID;
    /**
     * Regular expression that splits a placement name into item and amount, used both in
     * onUserRewarded and by RewardUtil.getPlacement in show.
     */
    private final String mSeparator;
    /**
     * Stays "DEFAULT" unless the constructor receives a non-empty rewards map;
     * internal_updateRewardList does not change it.
     */
    private final AtomicReference<String> mRewardSource;
    private final Map<String, Object> mRewards;
    /**
     * Holds only the gems "sessionId", which show serializes to JSON under "customData".
     */
    private final Map<String, Object> mSdkData;
    private boolean mSendImpressionData;
    private boolean mIsLoadedIgnoreFrequencyCapping;
    private boolean mShouldIgnoreGlobalFrequencyCapping;

    /**
     * One instance is created per ad unit id in directLoad and reused for later loads; the base
     * class tracks its loading placements and showing placement.
     */
    class EAMaxRVListener extends EAMaxListener implements MaxRewardedAdListener {

        @Override
        public void onRewardedVideoStarted(final MaxAd ad) {
            // Internal - you do not need to use this method.
        }

        @Override
        public void onRewardedVideoCompleted(final MaxAd ad) {
            // Internal - you do not need to use this method.
        }

        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
            // The SDK reward is the starting value, a numeric "item<sep>amount" placement
            // overrides it, and the configured default applies last.
            String item = reward.getLabel();
            int amount = reward.getAmount();

            String placement = ad.getPlacement();
            // The separator is a regular expression, because String.split takes one. With a
            // placement of "gems:50" and a separator of ":", the item is "gems" and the amount is
            // 50. A non-numeric second part leaves the item and amount from the SDK reward.
            String[] components = placement.split(mSeparator);
            if (components.length > 1) {
                try {
                    amount = Integer.parseInt(components[1]);
                    item = components[0];
                } catch (NumberFormatException e) {
                    mLog.d("REWARDED_INTERSTITIAL.REWARD", "n", placement, "e", e);
                }
            }

            // If amount <= 0 at this point, fall back to the configured "defaultReward" entry.
            if (amount <= 0) {
                Reward r = getReward(adType(), "defaultReward");
                if (r != null) {
                    item = r.item;
                    amount = r.amount;
                }
            }

            // If "defaultReward" is missing or not a map, getReward returns null and amount stays
            // at or below zero, so no reward is sent; "gems:0" with no default ends here.
            if (amount > 0) {
                mLog.d("REWARDED_INTERSTITIAL.REWARD", "n", showingPlacement(), "reward", item, "amount", amount);
                // The reward is tagged with the showing placement set in show, not with the split
                // SDK placement name.
                listener().onRewardReceived(new Reward(Common.uuid(), showingPlacement(), "max", adType(), item, amount));
            } else {
                mLog.e("REWARDED_INTERSTITIAL.REWARD", "n", showingPlacement(), "Skipping reward callback because no valid reward amount can be determined");
            }
        }

        @Override
        public void onAdLoaded(final MaxAd ad) {
            // Loaded placements are reported before the list is cleared, so placements added by
            // directLoad get the event and later loads start from an empty list.
            sendLoadPlacementEvent("loadFinished", null, null);
            clearLoadingPlacements();
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            getCrossPromos().remove(ad.getPlacement());
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            // The show is counted only when the ad is hidden, which is what isCapped in isLoaded
            // later sees.
            frequencyController().increaseCount(isCrossPromo(ad.getAdUnitId()), showingPlacement());
            sendSinglePlacementEvent(showingPlacement(), "showFinished", null);
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            // A fresh map is filled so that the cross-promo keys added below do not end up in
            // mExtra.
            Map<String, Object> extra = Common.createMap();
            extra.putAll(mExtra);
            if( isCrossPromo(ad.getAdUnitId()) ) {
                extra.put("isCrossPromo", 1);
                Map<String, Object> extraMap = ConfigUtil.getMap(getImpressionMapping(), ad.getAdUnitId());
                if( extraMap != null )
                    extra.putAll(extraMap);
            }
            sendSinglePlacementEvent(showingPlacement(), "clicked", null, extra);
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            String msgFormat = "{code:%s, msg:%s, waterfall:%s}";
            // The error code goes both into the message and, as the cause's message, into the
            // exception chain.
            String msg = String.format(msgFormat, error.getCode(), error.getMessage(), error.getWaterfall());
            Exception e = new IllegalStateException("Failed to show ad: " + msg, new Throwable(String.valueOf(error.getCode())));
            sendLoadPlacementEvent("loadFinished", e);
            clearLoadingPlacements();
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            // A display failure is reported as a failed "showFinished", not as "showStarted".
            Exception e = new IllegalStateException("Failed to show ad: " + error.toString());
            sendSinglePlacementEvent(showingPlacement(), "showFinished", e);
        }
    }

    // Constructor
    EAMaxRVManager(final AppLovinSdk sdk, final EAMaxManagerBase src, final String separator, final Map<String, Object> rewards, final boolean sendImpressionData, final boolean isLoadedIgnoreFrequencyCapping, final boolean shouldIgnoreGlobalFrequencyCapping) {
        super(sdk, src);
        mHasUserID = false;

        mSeparator = separator;
        mRewardSource = new AtomicReference<>("DEFAULT");
        mRewards = new ConcurrentHashMap<>();
        mSdkData = Common.createMap();

        // With null rewards the map stays empty and the source stays "DEFAULT"; a non-empty map
        // switches the source to "SDK (client)".
        if (rewards != null) {
            synchronized (mRewards) {
                mRewards.putAll(rewards);
            }
            mRewardSource.set(rewards.isEmpty() ? "DEFAULT" : "SDK (client)");
        }

        mSendImpressionData = sendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
        mShouldIgnoreGlobalFrequencyCapping = shouldIgnoreGlobalFrequencyCapping;
        // Global capping is switched on at construction unless the caller asked to ignore it.
        if( !shouldIgnoreGlobalFrequencyCapping )
            frequencyController().enableGlobalFrequencyCapping();
    }

    @Override
    protected String adType() {
        return "rewardedInterstitial";
    }

    @Override
    public void setUserIdentifier(final String userID, final Map<String, Object> ad_sdk_conf) {
        mLog.d("REWARDED_INTERSTITIAL.SET.USERID", "v", userID, "l", "max");
        // A null or empty id is ignored, leaving mHasUserID and the SDK identifier unchanged.
        if (!TextUtils.isEmpty(userID)) {
            getSdk().setUserIdentifier(userID);
            mHasUserID = true;
        }
    }

    @Override
    public void internal_setGemsData(final String gemsData, final Map<String, Object> ad_sdk_conf) {
        mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "v", gemsData, "l", "max");
        if (!TextUtils.isEmpty(gemsData)) {
            try {
                // If parsing throws, no identifier is set and mHasUserID is unchanged; the
                // exception is only logged.
                Map<String, Object> data = JsonUtil.parseJsonObject(gemsData);
                String sessionId = ConfigUtil.getString(data, "sessionId");

                // The session id is taken out of the encoded identifier and kept for show's custom
                // data; if it is absent, any earlier value in mSdkData stays.
                if (!TextUtils.isEmpty(sessionId)) {
                    data.remove("sessionId");
                    mSdkData.put("sessionId", sessionId);
                }

                getSdk().setUserIdentifier(GemsDataUtil.base64EncodeMap(data));
                mHasUserID = true;
            } catch (JSONException e) {
                mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "e", e, "l", "max");
            }
        }
    }

    @Override
    public boolean isLoaded(final String adType, final String placement, final Map<String, Object> ad_sdk_conf) {
        // Without a user id, or without an ad unit for the placement, the ad is never reported as
        // loaded.
        if (!mHasUserID)
            return false;
        String adUnitId = getAdUnitId(placement);
        if(TextUtils.isEmpty(adUnitId))
            return false;
        boolean loaded = false;
        MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance( adUnitId, getSdk(), getActivity() );
        if( rewardedAd != null )
            loaded = rewardedAd.isReady() && (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
        return loaded;
    }

    @Override
    public Reward getReward(final String adType, final String placement) {
        Object reward;
        synchronized (mRewards) {
            reward = mRewards.get(placement);
        }
        // Only map entries become rewards; a missing placement or any other value type yields
        // null.
        if (reward != null && reward instanceof Map) {
            return RewardUtil.toReward(placement, reward);
        }
        return null;
    }

    @Override
    public void internal_updateRewardList(final Map<String, Object> rewards) {
        // Clearing and refilling under the same lock as getReward keeps a concurrent getReward
        // from seeing a half-filled map.
        synchronized (mRewards) {
            mRewards.clear();
            mRewards.putAll(rewards);
        }
    }

    @Override
    public void load(final String adType, final String placement, final Map<String, Object> ad_sdk_conf) {
        // A missing user id is reported as a failed "loadStarted", while a missing mapping below
        // is reported as a failed "loadFinished".
        if (!mHasUserID) {
            Exception e = new IllegalArgumentException("UserId is empty.");
            sendPlacementEvent(placement, "loadStarted", e, ad_sdk_conf);
            return;
        }

        String adUnitId = getAdUnitId(placement, false);
        if (TextUtils.isEmpty(adUnitId)) {
            Exception e = new IllegalArgumentException("No mapping for " + placement + ".");
            sendPlacementEvent(placement, "loadFinished", e, ad_sdk_conf);
            return;
        }

        // Is cross promo ?
        if( crossPromoMappingContains(adUnitId) ) {
            // For cross-promo ad units, the campaign name from the impression mapping is passed to
            // the target-app check.
            Map<String, Object> impressionExtra = ConfigUtil.getMap(getImpressionMapping(), adUnitId);
            String campaignName = ConfigUtil.getString(impressionExtra, "campaign_name");
            loadAdOnCrossPromoTargetAppCheck(placement, campaignName, ad_sdk_conf);
        }else{
            directLoad(placement, ad_sdk_conf);
        }
    }

    @Override
    protected void directLoad(String placement, final Map<String, Object> ad_sdk_conf){
        String adUnitId = getAdUnitId(placement);
        MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance( adUnitId, getSdk(), getActivity() );
        // A null instance ends the load with a failed "loadFinished" before any listener is
        // created.
        if( rewardedAd == null ) {
            Exception e = new IllegalArgumentException("Not able to get instance for ad unit ID" + adUnitId + ".");
            sendPlacementEvent(placement, "loadFinished", e, ad_sdk_conf);
            return;
        }

        // An ad that is already ready is reported as loaded at once, without registering the
        // placement or calling loadAd.
        if (rewardedAd.isReady()) {
            sendPlacementEvent(placement, "loadFinished", null, ad_sdk_conf);
            return;
        }

        // Cross promo ad units are flagged as loaded as soon as a load starts
        if( crossPromoMappingContains(adUnitId) )
            setCrossPromoLoaded(adUnitId);

        // The listener is given to the SDK only when it is first created, so later loads on the
        // same ad unit reuse it.
        EAMaxListener listener = getListenerForAdUnitId(adUnitId);
        if (listener == null) {
            listener = new EAMaxRVListener();
            addListenerForAdUnitId((EAMaxRVListener)listener, adUnitId);
            rewardedAd.setListener((EAMaxRVListener)listener);
        }
        listener.addLoadingPlacement(placement);

        AppLovinSdkSettings sdkSettings = getSdk().getSettings();
        // Precedence is the request's "test_mode_network", then the test network for a test
        // placement, otherwise null. The null clears a value left by an earlier load, since these
        // settings belong to the shared SDK.
        String testMode = ConfigUtil.getString(ad_sdk_conf, "test_mode_network");
        if( testMode != null )
            sdkSettings.setExtraParameter( "test_mode_network", testMode );
        else if( isTestPlacement(placement) )
            sdkSettings.setExtraParameter("test_mode_network", getTestNetwork(placement));
        else
            sdkSettings.setExtraParameter("test_mode_network", null);

        rewardedAd.loadAd();
    }

    @Override
    public void show(final String adType, final String placement, final Map<String, Object> ad_sdk_conf) {
        // The "max_debugger" placement opens the mediation debugger instead of showing an ad.
        if(TextUtils.equals(placement, "max_debugger")) {
            getSdk().showMediationDebugger();
            return;
        }

        // This repeats the user-id, mapping, readiness and frequency-cap checks, so a capped
        // placement fails here with "showStarted".
        if (!isLoaded(adType, placement, ad_sdk_conf) ) {
            Exception e = new IllegalStateException("Not ready");
            sendPlacementEvent(placement, "showStarted", e, ad_sdk_conf);
            return;
        }

        sendPlacementEvent(placement, "showAttempt", null, ad_sdk_conf);

        String adUnitId = getAdUnitId(placement);
        MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance( adUnitId, getSdk(), getActivity() );

        // pName is passed to showAd, and the SDK returns it as ad.getPlacement() in
        // onUserRewarded, where it is split with mSeparator.
        PlacementInfo placementInfo = RewardUtil.getPlacement(new PlacementInfo(mRewardSource.get(), placement),
                mRewards, ad_sdk_conf, mSeparator);
        final String pName = placementInfo.mName;

        mLog.d("REWARDED_INTERSTITIAL.SHOW", "v", pName, "source", placementInfo.mSource, "l", "max");

        // The map gets "gameData" from the request and "customData" from the stored session id. It
        // is sent base64-encoded, and customData stays null when both are absent.
        Map<String, Object> customParams = Common.createMap();

        if (ad_sdk_conf != null) {
            String gameData = ConfigUtil.getString(ad_sdk_conf, "customData");
            if (!TextUtils.isEmpty(gameData)) {
                customParams.put("gameData", gameData);
            }
        }
        if (!mSdkData.isEmpty()) {
            customParams.put("customData", JsonUtil.toJson(mSdkData));
        }

        String customData = null;
        if (!customParams.isEmpty()) {
            customData = GemsDataUtil.base64EncodeMap(customParams);
            mLog.d("REWARDED_INTERSTITIAL.SHOW", "n", placement, "customParams", JsonUtil.toJson(customParams));
        }

        // The caller's placement, not pName, is recorded, so events and rewards from the listener
        // use the requested placement.
        EAMaxListener listener = getListenerForAdUnitId(adUnitId);
        if( listener != null )
            listener.setShowingPlacement(placement);

        if( isCrossPromo(adUnitId) ) {
            String msg = "Calling show for RV cross promo with ad unit id " + adUnitId + " associated with placement " + placement;
            mLog.d("REWARDED_INTERSTITIAL.LOAD", "v", placement, "placement", adUnitId, "adUnitID", "max");
        }

        // The revenue listener is replaced on every show so that impression data refers to the
        // current placement and request.
        rewardedAd.setRevenueListener( makeRevenueListener(placement, ad_sdk_conf, mSendImpressionData) );
        rewardedAd.showAd(pName, customData);
    }
}
