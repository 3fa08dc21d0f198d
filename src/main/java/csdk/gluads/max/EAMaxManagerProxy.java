/*
 * Stands in for an interstitial or rewarded manager until the AppLovin SDK is available. In the
 * meantime load and show fail at once with "SDK is initializing.", and the user id or gems data is
 * recorded. createManager then builds the real manager with the SDK, passing itself as the source
 * so the base state is shared. It also replays the stored identifiers and subscribes the manager
 * to the event bus when one was given.
 */
package csdk.gluads.max;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;

import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.DummyAdvertising;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAMaxManagerProxy extends EAMaxManagerBase {

    /**
     * Backs the adType() override, so the base constructors, the log tags and the createManager
     * choice all use this value.
     */
    private final String mAdType;
    private final String mSeparator;
    private final Map<String, Object> mRewards;
    private AtomicReference<String> mUserId;
    private AtomicReference<String> mGemsData;
    private final boolean mShouldSendImpressionData;
    /**
     * Set only by the longer constructor; the shorter one leaves it false.
     */
    private boolean mShouldIgnoreGlobalFrequencyCapping;
    private GluEventBus mEventBus;
    private boolean mIsLoadedIgnoreFrequencyCapping;
    private boolean mIsDebug;

    public EAMaxManagerProxy(
        String adType,
        final Callable<Activity> activityGetter,
        final Map<String, String> placementMapping,
        final Map<String, Object> defaultFrequency,
        final String separator,
        final Map<String, Object> rewards,
        final boolean sendImpressionData,
        final boolean isLoadedIgnoreFrequencyCapping,
        final boolean shouldIgnoreGlobalFrequencyCapping,
        final boolean isDebug,
        GluEventBus eventBus) {
        super(adType, activityGetter, placementMapping, defaultFrequency, isDebug);
        mAdType = adType;
        mSeparator = separator;
        // Rewards are copied into a map owned here, which is then passed to the rewarded manager.
        mRewards = new ConcurrentHashMap<>();

        if (rewards != null) {
            synchronized (mRewards) {
                mRewards.putAll(rewards);
            }
        }

        mUserId = new AtomicReference<>();
        mGemsData = new AtomicReference<>();
        mShouldSendImpressionData = sendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
        mShouldIgnoreGlobalFrequencyCapping = shouldIgnoreGlobalFrequencyCapping;
        mEventBus = eventBus;
    }

    @Override
    protected String adType() {
        return mAdType;
    }

    /**
     * Shorter form used without rewards: separator and rewards stay null and global capping is not
     * ignored.
     */
    public EAMaxManagerProxy(
        String adType,
        final Callable<Activity> activityGetter,
        final Map<String, String> placementMapping,
        final Map<String, Object> defaultFrequency,
        final boolean sendImpressionData,
        final boolean isLoadedIgnoreFrequencyCapping,
        final boolean isDebug,
        GluEventBus eventBus) {
        super(adType, activityGetter, placementMapping, defaultFrequency, isDebug);
        mAdType = adType;
        mSeparator = null;
        mRewards = null;
        mUserId = new AtomicReference<>();
        mGemsData = new AtomicReference<>();
        mShouldSendImpressionData = sendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
        mEventBus = eventBus;
    }

    public IAdvertising createManager(AppLovinSdk sdk) {
        // A switch on a String needs a non-null adType; "interstitial" and "rewardedInterstitial"
        // get real managers and anything else gets a DummyAdvertising.
        switch (adType()) {
            case "interstitial":
                EAMaxInterstitialManager interstitialManager = new EAMaxInterstitialManager(
                    sdk,
                    this,
                    mShouldSendImpressionData,
                    mIsLoadedIgnoreFrequencyCapping);
                if (mEventBus != null) {
                    interstitialManager.subscribe(mEventBus);
                }
                return interstitialManager;

            case "rewardedInterstitial":
                EAMaxRVManager manager = new EAMaxRVManager(
                    sdk,
                    this,
                    mSeparator,
                    mRewards,
                    mShouldSendImpressionData,
                    mIsLoadedIgnoreFrequencyCapping,
                    mShouldIgnoreGlobalFrequencyCapping);
                // Each setter below resets the other value to "", so after either call both are
                // non-null and both are replayed, user id first. Example: setUserIdentifier("u")
                // leads to setUserIdentifier("u") and then internal_setGemsData("") on the new
                // manager.
                String userId = mUserId.get();
                if (userId != null) {
                    manager.setUserIdentifier(userId, null);
                }
                String gemsData = mGemsData.get();
                if (gemsData != null) {
                    manager.internal_setGemsData(gemsData, null);
                }
                if (mEventBus != null) {
                    manager.subscribe(mEventBus);
                }
                return manager;

            default:
                return new DummyAdvertising();
        }
    }

    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> extra) {
        return false;
    }

    @Override
    public void load(String advertisementType, String placement, Map<String, Object> extra) {
        Exception error = new IllegalArgumentException("SDK is initializing.");
        // The error is non-null, so the capping rewrite is skipped; a non-null caller extra still
        // receives the "network" key.
        sendPlacementEvent(placement, "loadFinished", error, extra);
    }

    @Override
    public void show(String advertisementType, String placement, Map<String, Object> extra) {
        Exception error = new IllegalArgumentException("SDK is initializing.");
        // A show is answered with showFinished and the same initializing error, without reaching
        // any ad.
        sendPlacementEvent(placement, "showFinished", error, extra);
    }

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
        // The two identifiers exclude each other: setting the user id resets the stored gems data.
        mGemsData.set("");
        mUserId.set(userIdentifier);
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
        // Setting gems data resets the stored user id, the mirror of setUserIdentifier.
        mUserId.set("");
        mGemsData.set(gemsId);
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

    }

    @Override
    public void internal_updateRewardList(Map<String, Object> placementToRewardMapping) {

    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> adsFrequency) {
    }

    @Override
    public void internal_onNewSession() {
    }
}
