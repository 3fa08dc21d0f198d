package csdk.gluads.max;

import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AppLovin MAX manager for Interstitial ads.
 */

public class EAMaxInterstitialManager extends EAMaxManagerBase {

    private boolean mSendImpressionData;
    private boolean mIsLoadedIgnoreFrequencyCapping;
    /**
     * Holds one MaxInterstitialAd per ad unit, reused across loads. Placements mapped to the same
     * unit share it.
     */
    private final Map<String, MaxInterstitialAd> mAds = new ConcurrentHashMap<>();

    /**
     * Dev. Constructor
     *
     * @param sdk : Pointer to the MAX SDK
     * @param source : Proxy manager which hosts it
     * @param sendImpressionData : Enables transmission of impression data
     * @param isLoadedIgnoreFrequencyCapping : Disables frequency capping in IsLoaded call
     */
    EAMaxInterstitialManager(
        final AppLovinSdk sdk,
        final EAMaxManagerBase source,
        final boolean sendImpressionData,
        final boolean isLoadedIgnoreFrequencyCapping) {
        super(sdk, source);
        mSendImpressionData = sendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    /**
     * Internal : fetch previous ad ref.
     *
     * @param adUnitID : ad network's ad unit id
     */
    protected MaxInterstitialAd getAdForAdUnitID(final String adUnitID) {
        // A null id short-circuits, since ConcurrentHashMap rejects null keys.
        return adUnitID == null ? null : mAds.get(adUnitID);
    }

    /**
     * Internal : remember ad ref.
     *
     * @param adUnitID : ad network's ad unit id
     * @param ad : MAX Interstitial's ref.
     */
    protected void setAdForAdUnitID(final String adUnitID, final MaxInterstitialAd ad) {
        // Each new ad gets its own listener, registered per ad unit so later loads and shows can
        // find it by ad unit id.
        EAMaxInterstitialListener intListener = new EAMaxInterstitialListener();
        ad.setListener(intListener);
        addListenerForAdUnitId(intListener, adUnitID);

        synchronized (mAds) {
            // adUnitID must be non-null here, since ConcurrentHashMap throws on null keys.
            mAds.put(adUnitID, ad);
        }
    }

    /**
     * @return MAX Interstitial's adtype name.
     */
    @Override
    protected String adType() {
        return "interstitial";
    }

    /**
     * @param advertisementType : unused
     * @param placement : Placement name for which Interstitial ad state check needed.
     * @param extra : unused
     *
     * @return ad's loading state.
     */
    @Override
    public boolean isLoaded(final String advertisementType, final String placement, final Map<String, Object> extra) {
        String adUnitID = getAdUnitId(placement);
        MaxInterstitialAd ad = getAdForAdUnitID(adUnitID);
        // A ready ad still reports not loaded while the placement is capped, unless
        // isLoadedIgnoreFrequencyCapping is set.
        return ad != null && ad.isReady() && (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
    }

    /**
     * @param advertisementType : unused
     * @param placement : Placement name to be loaded.
     * @param extra : extra event parameters
     *
     * Loads the interstitial ad with given placement name.
     */
    @Override
    public void load(final String advertisementType, final String placement, final Map<String, Object> extra) {
        // An unmapped placement finishes loading at once with an error event.
        String adUnitID = getAdUnitId(placement);
        if (TextUtils.isEmpty(adUnitID)) {
            Exception e = new IllegalArgumentException("No mapping for " + placement + ".");
            sendPlacementEvent(placement, "loadFinished", e, extra);
            return;
        }
        //cross promo ad units check the campaign's target app before loading
        if (crossPromoMappingContains(adUnitID)) {
            // The campaign name comes from this ad unit's entry in the impression mapping.
            String campaignName = ConfigUtil.getString(ConfigUtil.getMap(getImpressionMapping(), adUnitID), "campaign_name");
            loadAdOnCrossPromoTargetAppCheck(placement, campaignName, extra);
        } else {
            directLoad(placement, extra);
        }
    }

    /**
     * Loads an Interstitial ad regardless of given placement is mapped to a cross promo.
     * Not intended to be called directly by external components.
     *
     * @param placement : Placement name to be loaded.
     * @param extra : extra parameters, may carry test_mode_network
     */
    @Override
    protected void directLoad(final String placement, final Map<String, Object> extra) {
        String adUnitID = getAdUnitId(placement);
        MaxInterstitialAd interstitialAd = getAdForAdUnitID(adUnitID);
        // The ad object is created lazily on the first load for a unit.
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(adUnitID, getSdk(), getActivity());
            setAdForAdUnitID(adUnitID, interstitialAd);
        }
        else {
            // A ready ad is not reloaded. loadFinished is sent right away without an error.
            if (interstitialAd.isReady()) {
                // we don't need to load
                sendPlacementEvent(placement, "loadFinished", null, extra);
                return;
            }
        }

        // The unit is marked as cross promo loaded before the load result arrives.
        if (crossPromoMappingContains(adUnitID)) {
            setCrossPromoLoaded(adUnitID);
        }

        // The placement is recorded so the load callback reports to every placement waiting on
        // this unit.
        EAMaxListener listener = getListenerForAdUnitId(adUnitID);
        if (listener != null) {
            listener.addLoadingPlacement(placement);
        }

        //test network override, set before each load
        AppLovinSdkSettings sdkSettings = getSdk().getSettings();
        // An explicit test_mode_network in extra takes precedence over the test placement's
        // network.
        String testNetwork = ConfigUtil.getString(extra, "test_mode_network");
        if (testNetwork != null) {
            sdkSettings.setExtraParameter("test_mode_network", testNetwork);
        } else if (isTestPlacement(placement)) {
            sdkSettings.setExtraParameter("test_mode_network", getTestNetwork(placement));
        } else {
            sdkSettings.setExtraParameter("test_mode_network", null);
        }
        interstitialAd.loadAd();
    }

    /**
     * @param advertisementType : unused
     * @param placement : Placement name to be displayed.
     * @param extra : extra event parameters
     *
     * Show Interstitial ad with given placement name on host app's UI.
     * A load action should be taken before calling this method.
     */
    @Override
    public void show(final String advertisementType, final String placement, final Map<String, Object> extra) {
        // "max_debugger" is a reserved placement that opens the mediation debugger instead of
        // showing an ad.
        if (TextUtils.equals(placement, "max_debugger")) {
            getSdk().showMediationDebugger();
        } else if (isLoaded(advertisementType, placement, extra)) {
            String adUnitID = getAdUnitId(placement);
            MaxInterstitialAd ad = getAdForAdUnitID(adUnitID);

            mLog.d("INTERSTITIAL.SHOW", "v", placement, "l", "max");
            EAMaxListener listener = getListenerForAdUnitId(adUnitID);
            // Recorded before showAd, so the hide, click and display-failure callbacks report to
            // this placement.
            if (listener != null) listener.setShowingPlacement(placement);

            if (isCrossPromo(adUnitID)) {
                String errorMessage = "Calling show for interstitial cross promo with ad unit id " + adUnitID +
                        " associated with placement " + placement;
                mLog.d("INTERSTITIAL.LOAD", "v", placement, "placement", adUnitID, "adUnitID", "max");
            }
            // The revenue listener is replaced on every show, so impression data carries this
            // placement and its extra.
            ad.setRevenueListener(makeRevenueListener(placement, extra, mSendImpressionData));
            // The placement is passed to MAX, and onAdDisplayed reads it back through
            // ad.getPlacement().
            ad.showAd(placement);

        } else {
            // Also reached when the ad is ready but the placement is capped.
            Exception exception = new IllegalStateException("Not ready");
            sendPlacementEvent(placement, "showStarted", exception, extra);
        }
    }

    /**
     * The listener class to be used to handle Interstitial ad events.
     */
    protected class EAMaxInterstitialListener extends EAMaxListener implements MaxAdListener {
        protected EAMaxInterstitialListener() {
            super();
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            // The result goes to every waiting placement. The list is then cleared so the next
            // load starts empty.
            sendLoadPlacementEvent("loadFinished", null);

            clearLoadingPlacements();
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // The cross promo entry for this placement is dropped once the ad is displayed.
            EAMaxInterstitialManager.this.getCrossPromos().remove(ad.getPlacement());
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // Counted on hide, after a completed show. The cross promo flag is passed so both
            // kinds are counted separately.
            EAMaxInterstitialManager.this.frequencyController().increaseCount(EAMaxInterstitialManager.this.isCrossPromo(ad.getAdUnitId()), showingPlacement());
            sendSinglePlacementEvent(showingPlacement(), "showFinished", null);
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            // Starts from the listener's mExtra. For cross promo clicks, isCrossPromo=1 and the
            // impression mapping fields are added, and they overwrite equal keys.
            Map<String, Object> extra = Common.createMap();
            extra.putAll(mExtra);
            if (EAMaxInterstitialManager.this.isCrossPromo(ad.getAdUnitId())) {
                extra.put("isCrossPromo", 1);
                Map<String, Object> impressionExtra = ConfigUtil.getMap(EAMaxInterstitialManager.this.getImpressionMapping(), ad.getAdUnitId());
                if (impressionExtra != null) {
                    extra.putAll(impressionExtra);
                }
            }
            sendSinglePlacementEvent(showingPlacement(), "clicked", null, extra);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Exception exception = new IllegalStateException("Failed to load ad: " + error.toString());
            sendLoadPlacementEvent("loadFinished", exception);

            // A failed load also clears the waiting placements, so each one gets exactly one
            // loadFinished.
            clearLoadingPlacements();
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // Reported as showFinished with an error carrying the code, message and waterfall.
            Exception exception = new IllegalStateException(
                    "Failed to show ad: " + String.format("{code:%s, msg:%s, waterfall:%s}",
                            error.getCode(), error.getMessage(), error.getWaterfall()));
            sendSinglePlacementEvent(showingPlacement(), "showFinished", exception);
        }
    }
}
