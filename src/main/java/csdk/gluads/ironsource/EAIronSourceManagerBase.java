/*
 * Connects the IronSource mediation SDK to the IAdvertising interface for one ad type, which
 * subclasses supply through adType(). The constructor builds a frequency controller and copies the
 * placement map. It also registers an impression-data listener that drops impressions for other ad
 * units, and registers activity lifecycle callbacks that forward resume and pause to IronSource.
 * Each impression becomes placement events ("showStarted", "singularAdRevenueReport") through
 * sendPlacementEvent, which reaches whatever listener is current. destroy undoes both
 * registrations and points events at the null listener.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.ironsource.adqualitysdk.sdk.ISAdQualityAdType;
import com.ironsource.adqualitysdk.sdk.ISAdQualityCustomMediationRevenue;
import com.ironsource.adqualitysdk.sdk.ISAdQualityMediationNetwork;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;

import csdk.gluads.FrequencyController;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.max.EAPlacementListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceManagerBase implements IAdvertising
{
  /**
   * Created per runtime class, so subclass log lines carry the subclass name.
   */
  protected final YLogger mLog = YLoggerFactory.getLogger(getClass());
  
  private final LifecycleListener mLCListener;
  private Application mApplication;

  /**
   * Never holds null: it starts as the null-object listener and setAdvertisingListener swaps null
   * for it, so listener() callers skip null checks.
   */
  private final AtomicReference<IAdvertisingListener> mListener;

  /**
   * Private and final and set only in the constructor; subclasses reach it through
   * frequencyController().
   */
  private final AtomicReference<FrequencyController> mFrequencyController;
  private EAIronSourceImpressionListener mImpressionDataListener;
  private final Map<String, String> mPlacementToAdUnitId;

  /**
   * Subclasses override this, and the constructor calls it while super() is still running, before
   * subclass fields exist, so an override must return a constant.
   */
  protected String adType()
  {
    return null;
  }

  protected IAdvertisingListener listener()
  {
    return mListener.get();
  }

  /**
   * Tells the impression listener which placement is on screen, so impression events carry that
   * placement name.
   */
  void setShowingPlacement(String placement)
  {
    mImpressionDataListener.setShowingPlacement(placement);
  }

  FrequencyController frequencyController()
  {
    return mFrequencyController.get();
  }

  EAIronSourceManagerBase(final Callable<Activity> activityGetter,
                          final Map<String, String> placementMapping,
                          final Map<String, Object> defaultFrequency,
                          final boolean sendImpressionData,
                          final boolean adQualityEnabled)
  {
    // The activity is used only to reach its application context for the frequency controller and
    // its Application for lifecycle registration.
    Activity activity = Common.call(activityGetter);

    mListener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
    mFrequencyController = new AtomicReference<>(new FrequencyController(adType(), activity.getApplicationContext(), defaultFrequency));

    mPlacementToAdUnitId = new ConcurrentHashMap<>();
    if (placementMapping != null) {
      synchronized (mPlacementToAdUnitId) {
        mPlacementToAdUnitId.putAll(placementMapping);
      }
    }

    // Turns adType() into the IronSource ad-unit name that impressions must match: "interstitial"
    // stays "interstitial" and "rewardedInterstitial" becomes "rewarded_video"; any other type
    // keeps the empty string.
    String adTypeAccept = "";
    if (adType().equals("interstitial")) {
      adTypeAccept = "interstitial";
    } else if (adType().equals("rewardedInterstitial")) {
      adTypeAccept = "rewarded_video";
    }

    // The listener is also kept in a field so destroy can remove the same instance.
    IronSource.addImpressionDataListener(mImpressionDataListener = new EAIronSourceImpressionListener(sendImpressionData, adTypeAccept, adQualityEnabled));
    mLCListener = new LifecycleListener();
    mApplication = activity.getApplication();
    mApplication.registerActivityLifecycleCallbacks(mLCListener);
  }

  /**
   * Logs at error level when error is set and at debug level otherwise, then forwards a
   * PlacementEvent to the current listener.
   */
  protected void sendPlacementEvent(String placement, String status, Throwable error, Map<String, Object> extra)
  {
    if (error != null) {
      mLog.e(adType() + "." + status, "n", placement, "l", "ironSource", "error", error);
    } else {
      mLog.d(adType() + "." + status, "n", placement, "l", "ironSource", "extra", extra);
    }

    // mediationNetwork is put first and the caller's extra is copied over it, so a caller value
    // under the same key wins.
    Map<String, Object> extraOut = Common.createMap();
    extraOut.put("mediationNetwork", "ironSource");
    if (extra != null) {
      extraOut.putAll(extra);
    }

    listener().onPlacementEvent(
      new PlacementEvent(adType(), placement, status, error, extraOut));
  }

  // ---------- IAdvertising ----------

  @Override
  public boolean isLoaded(String advertisementType, String placement, Map<String, Object> extra)
  {
    return false;
  }

  @Override
  public void load(String advertisementType, String placement, Map<String, Object> extra)
  {
  }

  @Override
  public void show(String advertisementType, String placement, Map<String, Object> extra)
  {
  }

  @Override
  public void setAdvertisingListener(IAdvertisingListener listener)
  {
    mListener.set(listener != null ? listener : NullAdvertisingListener.INSTANCE);
  }

  @Override
  public void onAdvertisementImpression(String advertisementType, String identifier, Map<String, Object> extra)
  {
    // do nothing
  }

  @Override
  public void onAdvertisementClick(String advertisementType, String identifier, Map<String, Object> extra)
  {
    // do nothing
  }

  /**
   * The listener is swapped before anything else so callbacks arriving during teardown go to the
   * null object; nulling both fields makes a second destroy skip the removals.
   */
  @Override
  public void destroy()
  {
    mListener.set(NullAdvertisingListener.INSTANCE);

    if (mImpressionDataListener != null) {
      IronSource.removeImpressionDataListener(mImpressionDataListener);
      mImpressionDataListener = null;
    }
    if (mApplication != null) {
      mApplication.unregisterActivityLifecycleCallbacks(mLCListener);
      mApplication = null;
    }
  }

  @Override
  public void onPause()
  {

  }

  @Override
  public void onResume()
  {

  }

  @Override
  public void setUserIdentifier(String userIdentifier, Map<String, Object> extra)
  {
    // do nothing
  }

  @Override
  public void discard(String advertisementType, String identifier, Map<String, Object> extra)
  {
    // do nothing
  }

  @Override
  public void setCustomProperties(Map<String, Object> properties)
  {
    // do nothing
  }

  @Override
  public Reward getReward(String advertisementType, String identifier)
  {
    return null;
  }

  @Override
  public void internal_setGemsData(String gemsData, Map<String, Object> extra)
  {
    // do nothing
  }

  @Override
  public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus)
  {
    // do nothing
  }

  @Override
  public void internal_updateRewardList(Map<String, Object> placementToRewardMapping)
  {
    // do nothing
  }

  @Override
  public void internal_updateAdsFrequency(Map<String, Object> adsFrequency)
  {
    // Frequency settings are held only by the controller, so updating it is enough.
    frequencyController().update(adsFrequency);
  }

  @Override
  public void internal_updateCrossPromotion(String adType, Map<String, Object> placementMapping, Map<String, Object> impressionMapping)
  {
    // do nothing
  }

  @Override
  public void internal_onNewSession()
  {
    frequencyController().onNewSession();
  }

  // ---------- Non-public ----------

  private class LifecycleListener implements Application.ActivityLifecycleCallbacks
  {
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
      // Activities whose class name starts with "com.ironsource.sdk" are skipped, so IronSource's
      // own ad screens do not report resume and pause to it.
      if (!activity.getClass().getName().startsWith("com.ironsource.sdk")) {
        IronSource.onResume(activity);
      }
    }

    @Override
    public void onActivityPaused(Activity activity) {
      if (!activity.getClass().getName().startsWith("com.ironsource.sdk")) {
        IronSource.onPause(activity);
      }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  }

  private class EAIronSourceImpressionListener extends EAPlacementListener implements ImpressionDataListener {
    /**
     * Set from adType() when the listener is built, and sent with every AdQuality revenue report.
     */
    final ISAdQualityAdType mAdType;
    final boolean mAdQualityEnabled;
    final boolean mSendImpressionData;
    final String mAdUnitAccept;

    EAIronSourceImpressionListener(boolean sendImpressionData,
                                   String adUnitAccept,
                                   boolean adQualityEnabled) {
      mAdQualityEnabled = adQualityEnabled;
      mSendImpressionData = sendImpressionData;
      mAdUnitAccept = adUnitAccept;
      // Only "rewardedInterstitial" maps to REWARDED_VIDEO; every other type is reported as
      // INTERSTITIAL.
      mAdType = TextUtils.equals(adType(), "rewardedInterstitial") ? ISAdQualityAdType.REWARDED_VIDEO : ISAdQualityAdType.INTERSTITIAL;
    }

    public void onImpressionSuccess(ImpressionData data) {
      // Impressions whose ad unit differs from mAdUnitAccept are dropped, so each manager reports
      // only its own ad type.
      if (!data.getAdUnit().equals(mAdUnitAccept)) {
        return;
      }

      // The internal "showStarted" event always goes out; the revenue report and the AdQuality
      // call depend on the flags checked inside them.
      sendImpressionInternal(data);
      sendImpressionSingular(data);
      sendImpressionToAdQuality(data);
    }

    private void sendImpressionToAdQuality(ImpressionData data) {
      // Both flags must be on; AdQuality gets placement and revenue as a self-mediated network.
      if (!mSendImpressionData || !mAdQualityEnabled) {
        return;
      }

      ISAdQualityCustomMediationRevenue.Builder builder = new ISAdQualityCustomMediationRevenue.Builder()
        .setMediationNetwork(ISAdQualityMediationNetwork.SELF_MEDIATED)
        .setAdType(mAdType)
        .setPlacement(data.getPlacement())
        .setRevenue(data.getRevenue());

      IronSourceAdQuality.getInstance().sendCustomMediationRevenue(builder.build());
    }

    /**
     * With mSendImpressionData off the event carries an empty extra; with it on, the full
     * impression data is converted to a map.
     */
    private void sendImpressionInternal(ImpressionData data) {
      Map<String, Object> extra = Common.createMap();
      if (mSendImpressionData) {
        extra = JsonUtil.toMap(data.getAllData());

        Double iSRevenue = data.getRevenue();
        // The revenue value moves from "revenue" to "publisher_revenue"; for example revenue 0.02
        // ends up only under publisher_revenue=0.02.
        if (iSRevenue != null) {
          extra.put("publisher_revenue", iSRevenue);
          extra.remove("revenue");
        }

        // adUnit is set to the IronSource placement name only when that name is non-empty.
        if (!TextUtils.isEmpty(data.getPlacement())) {
          extra.put("adUnit", data.getPlacement());
        }
      }

      mLog.d(adType() + ".AD_IMPRESSION",
        "n", showingPlacement(),
        "l", "ironSource",
        "extra", extra);

      sendPlacementEvent(showingPlacement(), "showStarted", null, extra);
    }

    /**
     * Builds the revenue report under with-prefixed keys and sends it as a
     * "singularAdRevenueReport" placement event, with currency fixed to "USD".
     */
    private void sendImpressionSingular(ImpressionData impressionData) {
      if (!mSendImpressionData) {
        return;
      }

      Map<String, Object> data = Common.createMap();
      data.put("ad_platform", "IronSource");
      data.put("ad_currency", "USD");
      data.put("ad_revenue", impressionData.getRevenue());
      data.put("withAdUnitId", impressionData.getInstanceId());
      data.put("withAdUnitName", impressionData.getInstanceName());
      data.put("withImpressionId", impressionData.getAuctionId());
      data.put("withNetworkName", impressionData.getAdNetwork());
      data.put("withAdPlacementName", impressionData.getPlacement());
      data.put("withAdType", impressionData.getAdUnit());

      sendPlacementEvent(showingPlacement(), "singularAdRevenueReport", null, data);
    }
  }
}
