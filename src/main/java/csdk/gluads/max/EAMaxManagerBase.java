/*
 * Holds the state that every AppLovin MAX ad manager here shares and routes their placement events
 * to the advertising listener. The copy constructor copies references rather than contents, so a
 * manager built from a proxy shares the same listener holder, frequency controller, placement
 * mapping, cross-promo maps and impression mapping. getAdUnitId resolves a placement to an ad unit
 * by trying a cross-promo unit first, then the explicit mapping, then the "*" default. Events from
 * EAMaxListener and from the revenue listener pass through sendPlacementEvent, which applies
 * frequency capping, and then through internal_sendPlacementEvent, which logs them, tags them with
 * network "max" and hands a PlacementEvent to the listener.
 */
package csdk.gluads.max;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

import csdk.gluads.FrequencyController;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluAdsManagerEventHandler;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAMaxManagerBase extends GluAdsManagerEventHandler implements IAdvertising {
    /**
     * Compared with the network name of an ad whose revenue was paid on a flagged cross-promo ad
     * unit; on a mismatch the unit is demoted to a regular ad.
     */
    static final String CROSSPROMO_PROVIDER = "APPLOVIN_DIRECTSOLD";
    /**
     * Lowercase names matched by isTestPlacement after the placement is lowercased with Locale.US,
     * so "AdMob" and "admob" both count.
     */
    final Set<String> testPlacementNames = new HashSet<>(Arrays.asList(
        "admob",
        "applovin",
        "fyber",
        "facebook",
        "fan",
        "googleadmanager",
        "gam",
        "ironsource",
        "mintegral",
        "tapjoy",
        "unity",
        "vungle"));
    protected final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    /**
     * The copy constructor does not carry this over, so managers built from another manager start
     * with false.
     */
    protected boolean mIsDebug = false;
    /**
     * Null unless the (sdk, src) constructor was used; the public constructors never set it.
     */
    private AppLovinSdk mSdk;
    private final Activity mActivity;
    /**
     * Both of these are atomic holders shared by reference across copies, so replacing the
     * listener or frequency controller on one manager affects every manager built from it.
     */
    private final AtomicReference<IAdvertisingListener> mListener;
    private final AtomicReference<FrequencyController> mFrequencyController;
    private final Map<String, String> mPlacementToAdUnitId;
    private final Map<String, EAMaxListener> mAdUnitIdToListener;
    /**
     * Fallback ad unit, taken from the "*" key of the placement mapping; stays null when that key
     * is missing or empty.
     */
    private final AtomicReference<String> mDefaultAddUnitId;
    private Map<String, Object> mImpressionMapping;
    /**
     * Placement to cross-promo ad unit id, replaced wholesale by internal_updateCrossPromotion.
     */
    private final Map<String, String> mCrossPromotions;
    /**
     * Ad unit ids flagged through setCrossPromoLoaded; the revenue listener removes an id when the
     * paid ad did not come from CROSSPROMO_PROVIDER.
     */
    private Set<String> mCrossPromoLoaded;

    public EAMaxManagerBase(
        final EAMaxManagerBase src) {
        // adType() is virtual, so a proxy source passes its own ad type while a plain base source
        // passes null.
        super(src.adType());
        mActivity = src.mActivity;
        mListener = src.mListener;
        mFrequencyController = src.mFrequencyController;
        mPlacementToAdUnitId = src.mPlacementToAdUnitId;
        mAdUnitIdToListener = src.mAdUnitIdToListener;
        mDefaultAddUnitId = src.mDefaultAddUnitId;
        mImpressionMapping = src.mImpressionMapping;
        mCrossPromotions = src.mCrossPromotions;
        mCrossPromoLoaded = src.mCrossPromoLoaded;
    }

    public EAMaxManagerBase(
        final String adType,
        final Callable<Activity> activityGetter,
        final Map<String, String> placementMapping,
        final Map<String, Object> defaultFrequency,
        final boolean isDebug) {
        super(adType);
        // The frequency controller below is built from this activity's application context, so the
        // getter must yield an activity.
        mActivity = Common.call(activityGetter);
        mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
        mFrequencyController = new AtomicReference<>(new FrequencyController(adType, mActivity.getApplicationContext(), defaultFrequency));
        mPlacementToAdUnitId = new ConcurrentHashMap<>();
        mAdUnitIdToListener = new ConcurrentHashMap<>();
        mDefaultAddUnitId = new AtomicReference<>();
        mIsDebug = isDebug;

        if (placementMapping != null) {
            // remove() takes "*" out of the caller's map as well, so it is never stored as a
            // placement named "*". Example: {"*":"A","home":"B"} gives default A and mapping
            // home→B.
            final String defaultAddUnitId = placementMapping.remove("*");
            if (!TextUtils.isEmpty(defaultAddUnitId)) {
                mDefaultAddUnitId.set(defaultAddUnitId);
            }
            synchronized (mPlacementToAdUnitId) {
                mPlacementToAdUnitId.putAll(placementMapping);
            }
        }

        mImpressionMapping = new ConcurrentHashMap<>();
        mCrossPromotions = Collections.synchronizedMap(Common.createMap());
        mCrossPromoLoaded = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    EAMaxManagerBase(
        AppLovinSdk sdk,
        final EAMaxManagerBase src) {
        this(src);
        mSdk = sdk;
    }

    protected boolean isCapped(final String placement) {
        // A placement counts as capped once the shared frequency controller reports its limit
        // reached.
        return frequencyController().isLimitReached(placement);
    }

    protected void addListenerForAdUnitId(EAMaxListener listener, String adUnitId) {
        // One listener per ad unit id; a second registration for the same id replaces the first.
        synchronized (mAdUnitIdToListener) {
            mAdUnitIdToListener.put(adUnitId, listener);
        }
    }

    protected EAMaxListener getListenerForAdUnitId(String adUnitId) {
        synchronized (mAdUnitIdToListener) {
            return mAdUnitIdToListener.get(adUnitId);
        }
    }

    protected Map<String, String> getCrossPromos() {
        return mCrossPromotions;
    }

    protected Boolean crossPromoMappingContains(String adUnitID) {
        // Searches the mapped ad unit ids (the values), not the placement names.
        return mCrossPromotions.values().contains(adUnitID);
    }

    protected Map<String, Object> getImpressionMapping() {
        return mImpressionMapping;
    }

    AppLovinSdk getSdk() {
        return mSdk;
    }

    //region Basics

    Activity getActivity() {
        return mActivity;
    }

    protected String adType() {
        // Returns null here; subclasses override it, and the value prefixes log tags and is the ad
        // type of every PlacementEvent sent.
        return null;
    }

    protected IAdvertisingListener listener() {
        return mListener.get();
    }

    FrequencyController frequencyController() {
        return mFrequencyController.get();
    }

    protected void setCrossPromoLoaded(String adUnitId) {
        mCrossPromoLoaded.add(adUnitId);
    }

    protected boolean isCrossPromo(String adUnitID) {
        return mCrossPromoLoaded.contains(adUnitID);
    }

    String getAdUnitId(String placement, boolean applyCrossPromoBlock) {
        // A cross-promo unit is used only when the placement has one, the block check is skipped
        // or isCrossPromoBlocked reports it unblocked, the frequency controller allows a cross
        // promo and the id is non-empty. Example with crossPromos {home:X}, mapping {home:Y},
        // default D: allowed gives X, blocked gives Y, an unmapped "menu" gives D, and with no
        // default the result is null.
        if (getCrossPromos().containsKey(placement) && (!applyCrossPromoBlock || !isCrossPromoBlocked(placement))) {
            String adUnitID = getCrossPromos().get(placement);
            if (frequencyController().shouldShowCrossPromo(placement) && !TextUtils.isEmpty(adUnitID)) {
                return adUnitID;
            }
        }

        String adUnitID = mPlacementToAdUnitId.get(placement);
        return TextUtils.isEmpty(adUnitID) ? mDefaultAddUnitId.get() : adUnitID;
    }

    String getAdUnitId(String placement) {
        // Callers that omit the flag get the cross-promo block check applied.
        return getAdUnitId(placement, true);
    }
    //endregion

    MaxAdRevenueListener makeRevenueListener(final String placement, final Map<String, Object> extra, final boolean sendImpressionData) {
        // Every paid-revenue callback sends a showStarted event, and a singularAdRevenueReport as
        // well only when sendImpressionData is true.
        return new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                sendImpressionInternal(placement, extra, ad);
                sendImpressionSingular(placement, ad);
            }

            private void sendImpressionInternal(
                final String placement,
                final Map<String, Object> extra,
                MaxAd ad) {
                // Entries go into a new map, so the keys added below never reach the caller's
                // extra.
                final Map<String, Object> extraData = Common.createMap();
                if (extra != null) {
                    extraData.putAll(extra);
                }
                // When impression data is off, showStarted carries only the caller's extra.
                if (sendImpressionData) {
                    extraData.put("servedByAdNetwork", ad.getNetworkName());
                    extraData.put("publisher_revenue", ad.getRevenue());
                    extraData.put("precision", ad.getRevenuePrecision());
                    extraData.put("max_show_placement", ad.getPlacement());
                    if (!TextUtils.isEmpty(ad.getCreativeId())) {
                        extraData.put("creativeId", ad.getCreativeId());
                    }
                    if (!TextUtils.isEmpty(ad.getAdUnitId())) {
                        extraData.put("adUnit", ad.getAdUnitId());
                    }
                    // The cross-promo flag is checked against the serving network. A different
                    // network clears the flag, so later impressions on that unit count as regular
                    // ads; otherwise isCrossPromo=1 is added together with that unit's entry from
                    // the impression mapping, if there is one.
                    if (isCrossPromo(ad.getAdUnitId())) {
                        if (!TextUtils.equals(ad.getNetworkName(), CROSSPROMO_PROVIDER)) {
                            mLog.d("Failed to load a cross promo, marking as regular ad", ad.getAdUnitId(), placement, "l", "max");
                            mCrossPromoLoaded.remove(ad.getAdUnitId());
                        } else {
                            extraData.put("isCrossPromo", 1);
                            Map<String, Object> impressionExtra = ConfigUtil.getMap(getImpressionMapping(), ad.getAdUnitId());
                            if (impressionExtra != null) {
                                extraData.putAll(impressionExtra);
                            }
                        }
                    }
                }

                // The error is null and the status is not loadFinished, so sendPlacementEvent
                // passes this through without the capping rewrite.
                sendPlacementEvent(placement, "showStarted", null, extraData);
            }

            private void sendImpressionSingular(
                final String placement,
                MaxAd ad) {
                if (!sendImpressionData) {
                    return;
                }
                // Platform and currency are fixed values; the revenue, ad unit, network and format
                // label come from the paid ad.
                Map<String, Object> data = Common.createMap();
                data.put("ad_platform", "AppLovin");
                data.put("ad_currency", "USD");
                data.put("ad_revenue", ad.getRevenue());
                data.put("withAdUnitId", ad.getAdUnitId());
                data.put("withNetworkName", ad.getNetworkName());
                data.put("withAdType", ad.getFormat().getLabel());
                sendPlacementEvent(placement, "singularAdRevenueReport", null, data);
            }
        };
    }

    protected void sendPlacementEvent(final String placement, final String status, final Throwable error_, final Map<String, Object> extra_) {
        Throwable error = error_;
        Map<String, Object> extra = extra_;
        // A successful load on a capped placement is reported as a failure.
        if (error_ == null && "loadFinished".equals(status) && isCapped(placement)) {
            error = new IllegalArgumentException("FrequencyCap limit.");
            if (frequencyController().isFreqCountRefreshRequired(placement)) {
                if (extra_ == null) {
                    extra = Common.createMap();
                }
                // When the caller supplied extra_, this key is written into the caller's own map.
                extra.put("frequencyRefreshRequired", new Boolean(true));
            }
        }
        internal_sendPlacementEvent(placement, status, error, extra);
    }

    void internal_sendPlacementEvent(final String placement, final String status, final Throwable error, final Map<String, Object> extra_) {
        // Failures are logged as errors and successes as debug output with their extras.
        if (error != null) {
            mLog.e(adType() + "." + status, "n", placement, "l", "max", "error", error);
        } else {
            mLog.d(adType() + "." + status, "n", placement, "l", "max", "extra", extra_);
        }
        final Map<String, Object> extra;
        // A null extra is replaced by a fresh map, so the event always carries a map.
        if (extra_ == null) {
            extra = Common.createMap();
        } else {
            extra = extra_;
        }
        // This overwrites any "network" value the caller set, and because a non-null map is passed
        // by reference the key also stays in the caller's map.
        extra.put("network", "max");
        listener().onPlacementEvent(new PlacementEvent(adType(), placement, status, error, extra));
    }

    boolean isTestPlacement(String placement) {
        // The placement must be non-null, because it is lowercased before the lookup.
        return testPlacementNames.contains(placement.toLowerCase(Locale.US));
    }

    String getTestNetwork(String placement) {
        String network;
        // Matching ignores case, so "FAN" gives FACEBOOK_NETWORK. Unknown names, and "applovin"
        // itself, fall to APPLOVIN_NETWORK.
        switch (placement.toLowerCase(Locale.US)) {
            case "admob":
                network = "ADMOB_NETWORK";
                break;

            case "facebook":
            case "fan":
                network = "FACEBOOK_NETWORK";
                break;

            case "unity":
                network = "UNITY_NETWORK";
                break;

            case "mintegral":
                network = "MINTEGRAL_BIDDING";
                break;

            case "tapjoy":
                network = "TAPJOY_NETWORK";
                break;

            case "ironsource":
                network = "IRONSOURCE_NETWORK";
                break;

            case "vungle":
                network = "VUNGLE_NETWORK";
                break;

            case "fyber":
                network = "FYBER_NETWORK";
                break;

            case "googleadmanager":
            case "gam":
                network = "GOOGLE_AD_MANAGER_NETWORK";
                break;

            default:
                network = "APPLOVIN_NETWORK";
                break;
        }

        return network;
    }

    //region IAdvertising

    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> extra) {
        // The base reports nothing loaded, and the load, show and lifecycle methods below do
        // nothing; concrete managers override them.
        return false;
    }

    @Override
    public void load(String advertisementType, String placement, Map<String, Object> extra) {

    }

    @Override
    public void show(String advertisementType, String placement, Map<String, Object> extra) {

    }

    //region Property Overrides

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        // Null is replaced by NullAdvertisingListener, so listener() never returns null.
        mListener.set(listener != null ? listener : NullAdvertisingListener.INSTANCE);
    }

    //endregion

    @Override
    public void onAdvertisementImpression(String advertisementType, String identifier, Map<String, Object> extra) {

    }

    @Override
    public void onAdvertisementClick(String advertisementType, String identifier, Map<String, Object> extra) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> extra) {

    }

    @Override
    public void discard(String advertisementType, String identifier, Map<String, Object> extra) {
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
    }

    @Override
    public Reward getReward(String advertisementType, String placement) {
        return null;
    }

    @Override
    public void internal_setGemsData(String gemsId, Map<String, Object> extra) {

    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

    }

    @Override
    public void internal_updateRewardList(Map<String, Object> placementToRewardMapping) {

    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> adsFrequency) {
        // The new limits go to the controller shared with every copy of this manager.
        frequencyController().update(adsFrequency);
    }

    @Override
    public void internal_updateCrossPromotion(String adType, Map<String, Object> placements, Map<String, Object> impressionData) {
        synchronized (mCrossPromotions) {
            // The cross-promo map is cleared and refilled while holding its lock, from the
            // placements converted by Common.mapSSFromConfig.
            mCrossPromotions.clear();
            mCrossPromotions.putAll(Common.mapSSFromConfig(placements));
        }
        synchronized (mImpressionMapping) {
            mImpressionMapping.clear();
            // Null impression data leaves the mapping empty, so cross-promo impressions then carry
            // no extra entries.
            if (impressionData != null) {
                mImpressionMapping.putAll(impressionData);
            }
        }
    }

    @Override
    public void internal_onNewSession() {
        // The shared frequency controller handles the session reset.
        frequencyController().onNewSession();
    }
    //endregion

    protected class EAMaxListener extends EAPlacementListener {

        /**
         * Default extras used by the three-argument sendSinglePlacementEvent. The map is passed by
         * reference, so keys added downstream, such as "network", stay in it for later events.
         */
        final Map<String, Object> mExtra;
        /**
         * Placements waiting on this listener's ad unit load. They are kept without duplicates and
         * guarded by their own lock.
         */
        private final List<String> mLoadingPlacements;

        EAMaxListener() {
            mExtra = Common.createMap();
            mExtra.put("mediationNetwork", "max");
            mLoadingPlacements = new ArrayList<>();
        }

        public void addLoadingPlacement(String placement) {
            synchronized (mLoadingPlacements) {
                if (!mLoadingPlacements.contains(placement)) {
                    mLoadingPlacements.add(placement);
                }
            }
        }

        public void clearLoadingPlacements() {
            synchronized (mLoadingPlacements) {
                mLoadingPlacements.clear();
            }
        }

        protected void sendLoadPlacementEvent(final String status, final Throwable error) {
            sendLoadPlacementEvent(status, error, null);
        }

        /**
         * Each waiting placement gets the same status, error and extra map. A null extra becomes a
         * separate fresh map per event in internal_sendPlacementEvent.
         */
        protected void sendLoadPlacementEvent(final String status, final Throwable error, final Map<String, Object> extra) {
            synchronized (mLoadingPlacements) {
                for (String placement : mLoadingPlacements) {
                    sendSinglePlacementEvent(placement, status, error, extra);
                }
            }
        }

        protected void sendSinglePlacementEvent(
            final String placement,
            final String status,
            final Throwable error) {
            sendSinglePlacementEvent(placement, status, error, mExtra);
        }

        protected void sendSinglePlacementEvent(
            final String placement,
            final String status,
            final Throwable error,
            final Map<String, Object> extra) {
            // Routed through the outer manager so that capping applies to loadFinished events.
            EAMaxManagerBase.this.sendPlacementEvent(placement, status, error, extra);
        }
    }
}
