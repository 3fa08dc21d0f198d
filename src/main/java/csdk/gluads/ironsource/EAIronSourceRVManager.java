/*
 * Handles IronSource rewarded video for the "rewardedInterstitial" ad type. The constructor copies
 * the reward table, registers an RVListener with IronSource and turns on global frequency capping
 * unless told not to. load and isLoaded need IronSource availability, non-empty gems data and,
 * unless ignored, no frequency cap. So internal_setGemsData or setUserIdentifier must run before
 * an ad can load or show. show sets server parameters and the dynamic user ID, records the showing
 * placement, resolves the IronSource placement through RewardUtil and starts playback. RVListener
 * then turns IronSource callbacks into count updates, rewards and showFinished events.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.text.TextUtils;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import csdk.gluads.FrequencyController;
import csdk.gluads.GemsDataUtil;
import csdk.gluads.Reward;
import csdk.gluads.max.EAPlacementListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.PlacementInfo;
import csdk.gluads.util.RewardUtil;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceRVManager extends EAIronSourceManagerBase
{
  /**
   * Maps identifiers to reward data; getReward accepts only Map values, and
   * internal_updateRewardList replaces the whole table.
   */
  private final Map<String, Object> mRewards;
  private final String mSeparator;
  /**
   * Passed as the source label to RewardUtil.getPlacement; it becomes "SDK (client)" only when a
   * non-empty rewards map is given at construction.
   */
  private final AtomicReference<String> mRewardSource;
  private final boolean mIsLoadedIgnoreFrequencyCapping;
  private final boolean mShouldIgnoreGlobalFrequencyCapping;
  /**
   * Holds the one RVListener given to IronSource; setShowingPlacement forwards to it.
   */
  private AtomicReference<RVListener> mListener;
  /**
   * Holds a base64-encoded value after internal_setGemsData but the raw value after
   * setUserIdentifier.
   */
  private AtomicReference<String> mGemsData = new AtomicReference<>(); // for reward callback
  private AtomicReference<String> mEncodedUserID = new AtomicReference<>(); // for dynamic user ID

  public EAIronSourceRVManager(final Callable<Activity> activityGetter,
                               final Map<String, String> placementMapping,
                               final Map<String, Object> defaultFrequency,
                               String separator,
                               final Map<String, Object> rewards,
                               final boolean sendImpressionData,
                               final boolean isLoadedIgnoreFrequencyCapping,
                               final boolean shouldIgnoreGlobalFrequencyCapping,
                               final boolean adQualityEnabled)
  {
    super(activityGetter, placementMapping, defaultFrequency, sendImpressionData, adQualityEnabled);

    mSeparator = separator;

    mRewards = new ConcurrentHashMap<>();
    mRewardSource = new AtomicReference<String>("DEFAULT");

    if (rewards != null) {
      synchronized (mRewards) {
        mRewards.putAll(rewards);
      }

      mRewardSource.set(rewards.isEmpty() ? "DEFAULT" : "SDK (client)");
    }

    // The listener gets the same controller that isCapped and load read, so counts raised when an
    // ad closes affect later cap checks.
    mListener = new AtomicReference<RVListener>(new RVListener(frequencyController()));

    IronSource.setRewardedVideoListener(mListener.get());

    mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    mShouldIgnoreGlobalFrequencyCapping = shouldIgnoreGlobalFrequencyCapping;
    if (!mShouldIgnoreGlobalFrequencyCapping) {
      frequencyController().enableGlobalFrequencyCapping();
    }
  }

  @Override
  protected void setShowingPlacement(String placement)
  {
    RVListener listener = mListener.get();
    if (listener != null) {
      listener.setShowingPlacement(placement);
    }

    super.setShowingPlacement(placement);
  }

  private void sendReward(String currency, int amount, String placement) {
    listener().onRewardReceived(
      new Reward(Common.uuid(), placement, "ironSource", adType(), currency, amount)
    );
  }

  private boolean isCapped(String placement) {
    // A placement is capped if either the local frequency limit or IronSource's own placement cap
    // says so.
    return frequencyController().isLimitReached(placement) || IronSource.isRewardedVideoPlacementCapped(placement);
  }

  @Override
  protected String adType() {
    return "rewardedInterstitial";
  }

  // ---------- IAdvertising ----------

  @Override
  public void destroy()
  {
    // The IronSource listener is cleared before the base teardown, so no more rewarded callbacks
    // reach this manager.
    IronSource.setRewardedVideoListener(null);
    super.destroy();
  }

  @Override
  public Reward getReward(String advertisementType, String identifier)
  {
    Object r;
    synchronized (mRewards) {
      r = mRewards.get(identifier);
    }
    return (r == null || !(r instanceof Map))
      ? null
      : RewardUtil.toReward(identifier, r);
  }

  @Override
  public boolean isLoaded(String advertisementType, String placement, Map<String, Object> extra)
  {
    // For example, with ignore-capping on, an available ad and gems data set, this returns true
    // even when the placement is capped.
    return IronSource.isRewardedVideoAvailable()
      && !TextUtils.isEmpty(mGemsData.get())
      && (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
  }

  @Override
  public void internal_updateRewardList(Map<String, Object> placementToRewardMapping)
  {
    synchronized (mRewards) {
      mRewards.clear();
      // Only the table is replaced; mRewardSource keeps the label set at construction.
      mRewards.putAll(placementToRewardMapping);
    }
  }

  @Override
  public void internal_setGemsData(String gemsData, Map<String, Object> extra) {
    mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "v", gemsData, "l", "ironSource");
    // Null gems data is ignored. Otherwise the base64 value is stored, and AdQuality gets the
    // playerId when the JSON has one, or the raw gems data when it does not.
    if (gemsData != null) {
      mGemsData.set(GemsDataUtil.base64Encode(gemsData));
      String playerId = tryGetPlayerId(gemsData);
      if (TextUtils.isEmpty(playerId)) {
        EAIronSource.setAdQualityUserID(gemsData);
      } else {
        EAIronSource.setAdQualityUserID(playerId);

        Map<String, Object> temp = Common.createMap();
        temp.put("playerId", playerId); //NON-NLS
        // The dynamic user ID becomes base64 of JSON holding only playerId, so it changes only
        // when a playerId is found.
        mEncodedUserID.set(GemsDataUtil.base64Encode(JsonUtil.toJson(temp)));
      }
    }
  }

  /**
   * Returns "" for unparsable JSON, a missing key or an empty playerId; parse errors are logged at
   * debug level and swallowed.
   */
  private String tryGetPlayerId(String gemsData) {
    try {
      Map<String, Object> data = JsonUtil.parseJsonObject(gemsData);
      if (data != null) {
        String playerId = ConfigUtil.getString(data, "playerId", "");
        if (!TextUtils.isEmpty(playerId)) {
          return playerId;
        }
      }
    } catch (Throwable e) {
      mLog.d("REWARDED_INTERSTITIAL.TRYGETPLAYERID", "e", e, "l", "ironSource");
    }
    return "";
  }

  @Override
  public void setUserIdentifier(String gemsData, Map<String, Object> extra)
  {
    // Empty or null input is ignored; otherwise the value is stored unencoded both as gems data
    // and as the dynamic user ID.
    if (!TextUtils.isEmpty(gemsData)) {
      mGemsData.set(gemsData);
      mEncodedUserID.set(gemsData);
      String playerId = tryGetPlayerId(gemsData);
      EAIronSource.setAdQualityUserID(TextUtils.isEmpty(playerId) ? gemsData : playerId);
    }
  }

  @Override
  public void load(String advertisementType, String identifier, Map<String, Object> extra)
  {
    Exception error = null;
    // Only the first failing check gives the error: frequency cap, then empty gems data, then
    // isLoaded. loadFinished is always sent, with a null error on success.
    if (frequencyController().isLimitReached(identifier)) {
      error = new IllegalArgumentException("FrequencyCap limit.");

      if (frequencyController().isFreqCountRefreshRequired(identifier)) {
        // The caller's extra map is changed in place, or a new one is made, to carry
        // frequencyRefreshRequired.
        if (extra == null) {
          extra = Common.createMap();
        }
        extra.put("frequencyRefreshRequired", new Boolean(true));
      }

    } else if (TextUtils.isEmpty(mGemsData.get())) {
      error = new IllegalArgumentException("GemsData is empty.");
    } else if (!isLoaded(advertisementType, identifier, extra)) {
      error = new IllegalArgumentException("No ads available.");
    }
    sendPlacementEvent(identifier, "loadFinished", error, extra); //NON-NLS
  }

  @Override
  public void show(String advertisementType, String identifier, Map<String, Object> extra)
  {
    // Only the local limit is checked here; isLoaded also checks IronSource's cap unless capping
    // is ignored.
    if (frequencyController().isLimitReached(identifier)) {
      Exception error = new IllegalArgumentException("FrequencyCap limit.");
      sendPlacementEvent(identifier, "showStarted", error, null); //NON-NLS
    } else if (!isLoaded(adType(), identifier, extra)) {
      Exception e = new IllegalStateException("Not ready");
      sendPlacementEvent(identifier, "showStarted", e, null); //NON-NLS
    } else {
      Map<String, String> params = Common.createMap();

      AtomicReference<String> mGemsData = this.mGemsData;
      if (mGemsData != null) {
        params.put("gemsData", mGemsData.get());
      }

      if (extra != null) {
        String customDataString = ConfigUtil.getString(extra, "customData");
        if (!TextUtils.isEmpty(customDataString)) {
          // Custom data goes to the server base64-encoded under "gameData", next to "gemsData".
          params.put("gameData", GemsDataUtil.base64Encode(customDataString));
        }
      }

      // Clearing first keeps "gameData" from an earlier show from staying when this call has no
      // customData.
      IronSource.clearRewardedVideoServerParameters();
      IronSource.setRewardedVideoServerParameters(params);

      String encodedUserID = mEncodedUserID.get();
      // the encoded user ID is only set when gems data carries a player ID
      if (encodedUserID != null) {
        // The ID is applied only when shorter than 128 characters; longer values are just logged.
        if (encodedUserID.length() < 128) {
          IronSource.setDynamicUserId(encodedUserID);
        } else {
          mLog.d("REWARDED_INTERSTITIAL.SHOW", "e", "Dynamic user ID exceeds max length.", "l", "ironSource");
        }
      }

      // showAttempt goes out before the IronSource placement is resolved, so a failure after it
      // appears as a showStarted error.
      sendPlacementEvent(identifier, "showAttempt", null, extra); //NON-NLS

      // Set before showRewardedVideo so every callback and impression is attributed to this
      // identifier.
      setShowingPlacement(identifier);

      // RewardUtil picks the IronSource placement name from the identifier, reward table, extra
      // and separator, and reports which source it used.
      PlacementInfo placementInfo = RewardUtil.getPlacement(
        new PlacementInfo(mRewardSource.get(), identifier),
        mRewards, extra, mSeparator);

      String ironSourcePlacement = placementInfo.mName;
      mLog.d("REWARDED_INTERSTITIAL.SHOW", "v", ironSourcePlacement, "source", placementInfo.mSource, "l", "ironSource");

      // validate
      com.ironsource.mediationsdk.model.Placement placement = IronSource.getRewardedVideoPlacementInfo(ironSourcePlacement);
      // If IronSource knows no placement of that name, a "No reward" error is sent as showStarted
      // and nothing is shown.
      if (placement == null) {
        Exception e = new Exception("No reward");
        mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "n", identifier, "l", "ironSource", "e", e);
        sendPlacementEvent(identifier, "showStarted", e, extra); //NON-NLS
      } else {
        mLog.d("REWARDED_INTERSTITIAL.SHOW", "v", ironSourcePlacement, "l", "ironSource");
        IronSource.showRewardedVideo(ironSourcePlacement);
      }
    }
  }

  // ---------- Non-public ----------

  class RVListener extends EAPlacementListener implements RewardedVideoListener {
    /**
     * Holds the controller handed over at construction, so this listener always counts against the
     * manager's controller.
     */
    private final AtomicReference<FrequencyController> mFrequencyController;

    public RVListener(FrequencyController controller) {
      mFrequencyController = new AtomicReference<FrequencyController>(controller);
    }

    private FrequencyController frequencyController() {
      return mFrequencyController.get();
    }

    public void onRewardedVideoAdOpened() {
      // do nothing
    }

    public void onRewardedVideoAdClosed() {
      // The count goes up before showFinished is sent, and the placement is cleared last because
      // both earlier steps read it.
      frequencyController().increaseCount(false, showingPlacement());

      sendPlacementEvent(showingPlacement(), "showFinished", null, null); //NON-NLS
      setShowingPlacement("");
    }

    public void onRewardedVideoAdRewarded(Placement placement) {
      mLog.d("REWARDED_INTERSTITIAL.REWARD", "n", showingPlacement(), "reward", placement); //NON-NLS

      // A null placement still pays out a reward named "unknown" with amount 0, so the listener
      // always hears about the reward.
      if (placement == null) {
        sendReward("unknown", 0, showingPlacement()); //NON-NLS
      } else {
        sendReward(placement.getRewardName(), placement.getRewardAmount(), showingPlacement());
      }
    }

    public void onRewardedVideoAdClicked(Placement placement) {
      sendPlacementEvent(showingPlacement(), "clicked", null, null); //NON-NLS
    }

    public void onRewardedVideoAdStarted() {
      // do nothing
    }

    public void onRewardedVideoAdEnded() {
      // do nothing
    }

    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
      // A failed show sends showFinished with an error and clears the placement without raising
      // the frequency count.
      Exception e = new IllegalStateException("Failed to show ad: " + ironSourceError.toString());

      sendPlacementEvent(showingPlacement(), "showFinished", e, null); //NON-NLS
      setShowingPlacement("");
    }

    public void onRewardedVideoAvailabilityChanged(boolean available) {
      // do nothing
    }
  }
}
