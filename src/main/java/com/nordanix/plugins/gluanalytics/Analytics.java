/*
 * Combines several IAnalytics trackers behind one object: most tracking calls are forwarded to
 * each tracker in the list, in the order the constructor received them. Reads of device, app,
 * environment, revenue and session identifiers go to a separate parameters getter instead. A
 * GluFirebase helper receives Firebase-specific events and the revenue ID, and lifecycle callbacks
 * turn application resume and pause into onResume and onPause. The expected order is construct,
 * then init, then any tracking calls, then destroy, because destroy tears down the subscription
 * and lifecycle callbacks that init creates.
 */
package com.nordanix.plugins.gluanalytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.GluActivityLifecycleCallbacks;
import com.nordanix.plugins.gluanalytics.util.IAction2;
import com.nordanix.plugins.gluanalytics.util.Subscriber;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Analytics implements IAnalytics, IAnalyticsParametersGetter {

  private final YLogger mLog = YLogger.create(getClass());

  private GluActivityLifecycleCallbacks mActivityLifeCycleCallbacks;

  /**
   * Filled once in the constructor and walked by every fan-out method; destroy empties it, so
   * calls after destroy reach no tracker.
   */
  private final Collection<IAnalytics> mAnalytics;
  /**
   * Source for the getter methods below; string results are turned into "" when it returns null.
   */
  private final IAnalyticsParametersGetter mGetter;
  private GluFirebase mGluFirebase;
  private final EventBus mEventBus;
  /**
   * Random per instance, and used both to subscribe in init and to unsubscribe in destroy, so only
   * this instance's subscription is removed from a shared bus.
   */
  private final UUID mSubscriberKey;
  private Subscriber mSubscriber;
  private Application mContext;

  /**
   * The context is cast to Application, so a non-Application context such as an Activity fails
   * here with a ClassCastException.
   */
  public Analytics(
          final Iterable<IAnalytics> analytics,
          final IAnalyticsParametersGetter ag,
          final EventBus eventBus,
          final Context ctx) {
    mEventBus = eventBus;
    mContext = (Application) ctx;
    mAnalytics = new ArrayList<IAnalytics>();
    // Copies the iterable into a list so it can be walked many times and later cleared, whatever
    // kind of Iterable the caller passed.
    for (final IAnalytics an : analytics) {
      mAnalytics.add(an);
    }
    mGetter = ag;
    mSubscriberKey = UUID.randomUUID();
    mGluFirebase = new GluFirebase(ctx);
  }

  /**
   * Trackers are initialised before the event bus subscription is made, so events delivered
   * through the subscriber find them already set up.
   */
  @Override public void init(final IAnalyticsCallback ick) {
    for (final IAnalytics an : mAnalytics) {
      an.init(ick);
    }
    // With no bus, no subscriber is made and destroy skips the matching unsubscribe.
    if (mEventBus != null) {
      mSubscriber = AnalyticsSubscriber.subscribe(mEventBus, mSubscriberKey, this);
    }

    // Only the two application-level event names trigger anything; every other event is just
    // logged.
    mActivityLifeCycleCallbacks = new GluActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {
      @Override
      public void apply(String event, Activity data) {
        mLog.i("ACTIVITY", "event", event);
        if ("onApplicationResumed".equals(event))
          onResume();
        else if ("onApplicationPaused".equals(event))
          onPause();
      }
    });

  }

  /**
   * Unsubscribing first stops bus events from reaching trackers while they are being paused and
   * destroyed.
   */
  @Override public void destroy() {
    if (mEventBus != null) {
      mEventBus.unsubscribe(mSubscriberKey);
    }
    // Each tracker is paused before it is destroyed, so pause-time work runs even when destroy
    // arrives without a prior onPause.
    doPause(mAnalytics);
    for (final IAnalytics an : mAnalytics) {
      an.destroy();
    }

    mAnalytics.clear();
    StringStore.destroy();
    mActivityLifeCycleCallbacks.destroy();
    mContext = null;
  }

  @Override public void onResume() {
    for (final IAnalytics an : mAnalytics) {
      an.onResume();
    }
  }

  @Override public void onPause() {
    doPause(mAnalytics);
  }

  @Override public void perfSampleStart(final String appState, final int fps,
                                        final Map<String, ?> extra) {
    for (final IAnalytics an : mAnalytics) {
      an.perfSampleStart(appState, fps, extra);
    }
  }

  @Override public void perfSampleEnd(final String appState, final Map<String, ?> extra) {
    for (final IAnalytics an : mAnalytics) {
      an.perfSampleEnd(appState, extra);
    }
  }

  /**
   * Returns the first tracker that is a GluAnalytics instance, or null when the list holds none.
   */
  private IAnalytics getGluAnalytics() {
    IAnalytics result = null;
    for (final IAnalytics an : mAnalytics) {
      if (an instanceof GluAnalytics) {
        result = an;
        break;
      }
    }
    return result;
  }

  /**
   * Performance values come from that single GluAnalytics tracker, not from the whole list.
   */
  @Override public PerfMeasure perfGetValues() {
    final IAnalytics an = getGluAnalytics();
    return an.perfGetValues();
  }

  @Override public boolean perfSampleAction(final String appState, final int fps) {
    final IAnalytics an = getGluAnalytics();
    return an.perfSampleAction(appState, fps);
  }

  /**
   * Mission type, mission ID and specific error are normalised by Common.emptyToNull inside
   * doLogEvent before forwarding; eventType passes through unchanged.
   */
  @Override public void logEvent(final String eventType, final String missionType, final String
          missionId, final String specificError, final Long intValue, final Long intValue2, final
  Map<String, ?>
          data) {
    doLogEvent(eventType, missionType, missionId, specificError, intValue, intValue2, data);
  }

  @Override public void internal_logCpuEvent(final Map<String, ?> data) {
    doLogCpuEvent(data);
  }

  @Override public void internal_logEvent(final String eventType, final String missionType, final String missionId, final String specificError, final Long intValue, final Long intValue2, final Map<String, ?> data) {
    internal_doLogEvent(eventType, missionType, missionId, specificError, intValue, intValue2, data);
  }

  /**
   * Because intValue is a BigDecimal, this call resolves to the BigDecimal overload of doLogEvent,
   * which forwards to internal_logEvent_adImpression rather than logEvent.
   */
  @Override public void internal_logEvent_adImpression(String eventType, String missionType, String missionId, String specificError, BigDecimal intValue, Long intValue2, Map<String, ?> data) {
    doLogEvent(eventType, missionType, missionId, specificError, intValue, intValue2, data);
  }

  /**
   * The first non-null location wins, so list order decides priority; null is returned only when
   * every tracker returns null.
   */
  @Override public GeoLocation getGeoLocation() {
    for (final IAnalytics an : mAnalytics) {
      final GeoLocation result = an.getGeoLocation();
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  @Override
  public void internal_updatePSValue(final String tableName, final boolean isGlobal, final String
          columnName, final String key, final String columnType, final String val, final String
          requestType, final String defaultValue) {
    for (final IAnalytics a : mAnalytics) {
      a.internal_updatePSValue(tableName, isGlobal, columnName, key, columnType, val, requestType,
              defaultValue);
    }
  }

  @Override
  public void internal_pinpointAttribute(String attributeName, String attributeValue, String endpointId, Map<String, Object> endpointProfile) {
    for (final IAnalytics an : mAnalytics) {
      an.internal_pinpointAttribute(attributeName, attributeValue, endpointId, endpointProfile);
    }
  }

  @Override
  public void internal_addGluIdentity(String id, String token) {
    for (final IAnalytics an : mAnalytics) {
      an.internal_addGluIdentity(id, token);
    }
  }

  @Override public void internal_crossPromoLink(String linkUrl, String userId){
    for (final IAnalytics an : mAnalytics) {
      an.internal_crossPromoLink(linkUrl,userId);
    }
  }

  /**
   * Unlike the other fan-out methods, this one also hands the revenue ID to Firebase after all
   * trackers have it.
   */
  @Override public void internal_setRevID(String revId, String platform, boolean linkHasBeenSent) {
    for (final IAnalytics an : mAnalytics) {
      an.internal_setRevID(revId, platform, linkHasBeenSent);
    }
    mGluFirebase.internal_SetRevID(revId);
  }

  /**
   * SKU, currency code and order ID pass through Common.emptyToNull; price and the overrides map
   * are forwarded unchanged.
   */
  @Override public void internal_trackRevenueInUsd(double price, String SKU, String currencyCode, String appStoreOrderId,
                                                   Map<String, ?> withAnalyticsOverrides) {
    for (final IAnalytics an : mAnalytics) {
      an.internal_trackRevenueInUsd(price, Common.emptyToNull(SKU),
              Common.emptyToNull(currencyCode),
              Common.emptyToNull(appStoreOrderId), withAnalyticsOverrides);
    }
  }

  @Override public void internal_perfEvent(String eventName,
                                           String countingMethod, String metricName,
                                           String userFlowName, String perfEventBuiltUpToTimestamp, Map<String,
          Object> durationReportJSON) {
    for (final IAnalytics an : mAnalytics) {
      an.internal_perfEvent(eventName, countingMethod, metricName, userFlowName,
              perfEventBuiltUpToTimestamp, durationReportJSON);
    }
  }

  /**
   * This and the other typed log methods below pass this instance and their arguments to the
   * matching AnalyticsHelper method.
   */
  public void logInAppPurchaseInUsd(
          final double priceInUsd,
          final String itemSku,
          final String missionId,
          final String missionType,
          final String missionTier,
          final long hcBalance,
          final long scBalance,
          final long secondsInGame,
          final Map<String, ?> withAnalyticsOverrides) {
    AnalyticsHelper.logInAppPurchaseInUsd(this, priceInUsd, itemSku, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, withAnalyticsOverrides);
  }

  public void logInAppPurchaseInCents(
          final long centsInUsd,
          final String itemSku,
          final String missionId,
          final String missionType,
          final String missionTier,
          final long hcBalance,
          final long scBalance,
          final long secondsInGame,
          final Map<String, ?> withAnalyticsOverrides) {
    AnalyticsHelper.logInAppPurchaseInCents(this, centsInUsd, itemSku, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, withAnalyticsOverrides);
  }

  public void logTutorialStepCompleted(
          final String stepName,
          final long stepNumber,
          final String tutorialId,
          final long secondsInGame,
          final Map<String, ?> withAnalyticsOverrides) {
    AnalyticsHelper.logTutorialStepCompleted(this, stepName, stepNumber, tutorialId, secondsInGame, withAnalyticsOverrides);
  }

  public void logMissionStarted(
          final String missionId,
          final String missionType,
          final String missionTier,
          final long hcBalance,
          final long scBalance,
          final long secondsInGame,
          final Map<String, ?> withAnalyticsOverrides) {
    AnalyticsHelper.logMissionStarted(this, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, withAnalyticsOverrides);
  }

  public void logMissionFailed(
          final String missionFailureReason,
          final String missionId,
          final String missionType,
          final String missionTier,
          final long hcBalance,
          final long scBalance,
          final long secondsInGame,
          final Map<String, ?> withAnalyticsOverrides) {
    AnalyticsHelper.logMissionFailed(this, missionFailureReason, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, withAnalyticsOverrides);
  }

  public void logMissionCompleted(
          final String missionId,
          final String missionType,
          final String missionTier,
          final long hcBalance,
          final long scBalance,
          final long secondsInGame,
          final Map<String, ?> withAnalyticsOverrides) {
    AnalyticsHelper.logMissionCompleted(this, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, withAnalyticsOverrides);
  }

  public void logCurrencySink(
          final long transactionValue,
          final String currencyType,
          final String itemId,
          final String itemName,
          final String missionId,
          final String missionType,
          final String missionTier,
          final long hcBalance,
          final long scBalance,
          final long secondsInGame,
          final Map<String, ?> withAnalyticsOverrides) {
    AnalyticsHelper.logCurrencySink(this, transactionValue, currencyType, itemId, itemName, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, withAnalyticsOverrides);

    // The Firebase event is sent only when both currency type and item ID are non-empty; for
    // example ("gems", "sword", 50) sends spend_virtual_currency with item_name "sword" and value
    // 50. The item ID, not itemName, fills item_name.
    if (!TextUtils.isEmpty(currencyType) && !TextUtils.isEmpty(itemId)) {
      Map<String, Object> articleMapOne = new HashMap<String, Object>();
      articleMapOne.put("virtual_currency_name", currencyType);
      articleMapOne.put("item_name", itemId);
      articleMapOne.put("value", transactionValue);

      internal_logFirebaseEvent("spend_virtual_currency", articleMapOne);
    }
  }

  public void logCurrencySource(
          final long transactionValue,
          final String currencyType,
          final String sourceId,
          final String sourceName,
          final String missionId,
          final String missionType,
          final String missionTier,
          final long hcBalance,
          final long scBalance,
          final long secondsInGame,
          final Map<String, ?> withAnalyticsOverrides) {
    AnalyticsHelper.logCurrencySource(this, transactionValue, currencyType, sourceId, sourceName, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, withAnalyticsOverrides);

    // Only the currency type is required here; source ID and name are not included in the
    // earn_virtual_currency event.
    if (!TextUtils.isEmpty(currencyType)) {
      Map<String, Object> articleMapOne = new HashMap<String, Object>();
      articleMapOne.put("virtual_currency_name", currencyType);
      articleMapOne.put("value", transactionValue);

      internal_logFirebaseEvent("earn_virtual_currency", articleMapOne);
    }
  }

  public void logAdvertisementOpportunity(
          final String adDisplayContext,
          final String adProviderName,
          final long cpmValue,
          final boolean missionState,
          final Map<String, ?> withAnalyticsOverrides) {
    AnalyticsHelper.logAdvertisementOpportunity(this, adDisplayContext, adProviderName, cpmValue, missionState, withAnalyticsOverrides);
  }

  @Override public void setUserIdentifier(final String id) {
    for (final IAnalytics an : mAnalytics) {
      an.setUserIdentifier(id);
    }
  }

  @Override public void setCustomProperties(final Map<String, Object> properties) {
    for (final IAnalytics an : mAnalytics) {
      an.setCustomProperties(properties);
    }
  }

  /**
   * Returned as the getter gives it, with no null replacement, unlike the string getters below.
   */
  @Override public Map<String, Object> getCustomProperties() {
    final Map<String, Object> results = mGetter.getCustomProperties();
    return results;
  }

  /**
   * This and the next four getters return "" in place of null.
   */
  @Override public String getAnalyticsDeviceIdentifier() {
    final String id = mGetter.getAnalyticsDeviceIdentifier();
    return id != null ? id : "";
  }

  @Override public String getAnalyticsApplicationName() {
    final String name = mGetter.getAnalyticsApplicationName();
    return name != null ? name : "";
  }

  @Override public String getAnalyticsEnvironment() {
    final String env = mGetter.getAnalyticsEnvironment();
    return env != null ? env : "";
  }

  @Override public String getRevenueIdentifier() {
    final String revID = mGetter.getRevenueIdentifier();
    return revID != null ? revID : "";
  }

  @Override public String getSessionIdentifier() {
    final String sessonID = mGetter.getSessionIdentifier();
    return sessonID != null ? sessonID : "";
  }

  /**
   * Shared by onPause and destroy so both pause every tracker the same way.
   */
  private static void doPause(final Iterable<IAnalytics> ans) {
    for (final IAnalytics an : ans) {
      an.onPause();
    }
  }

  /**
   * Overload for Long values, reached from logEvent; each tracker receives the same normalised
   * arguments.
   */
  private void doLogEvent(final String eventType,
                                 final String missionType,
                                 final String missionId,
                                 final String specificError,
                                 final Long intValue,
                                 final Long intValue2,
                                 final Map<String, ?> withAnalyticsOverrides) {
    for (final IAnalytics an : mAnalytics) {
      an.logEvent(eventType,
              Common.emptyToNull(missionType),
              Common.emptyToNull(missionId),
              Common.emptyToNull(specificError), intValue, intValue2, withAnalyticsOverrides);
    }
  }

  /**
   * Same normalisation as doLogEvent, but forwards to each tracker's internal_logEvent.
   */
  private void internal_doLogEvent(final String eventType,
                          final String missionType,
                          final String missionId,
                          final String specificError,
                          final Long intValue,
                          final Long intValue2,
                          final Map<String, ?> withAnalyticsOverrides) {
    for (final IAnalytics an : mAnalytics) {
      an.internal_logEvent(eventType, Common.emptyToNull(missionType), Common.emptyToNull(missionId), Common.emptyToNull(specificError), intValue, intValue2, withAnalyticsOverrides);
    }
  }

  private void doLogCpuEvent(final Map<String, ?> withAnalyticsOverrides) {
    for (final IAnalytics an : mAnalytics) {
      an.internal_logCpuEvent(withAnalyticsOverrides);
    }
  }

  /**
   * Overload chosen by the BigDecimal intValue; applies the same emptyToNull normalisation as the
   * Long version.
   */
  private void doLogEvent(final String eventType,
                          final String missionType,
                          final String missionId,
                          final String specificError,
                          final BigDecimal intValue,
                          final Long intValue2,
                          final Map<String, ?> withAnalyticsOverrides) {
    for (final IAnalytics an : mAnalytics) {
      an.internal_logEvent_adImpression(eventType,
              Common.emptyToNull(missionType),
              Common.emptyToNull(missionId),
              Common.emptyToNull(specificError), intValue, intValue2, withAnalyticsOverrides);
    }
  }

  /**
   * These Firebase methods go only to the GluFirebase helper, not to the tracker list.
   */
  public void internal_firebaseInitialize(final Map<String, Object> parameterMap, final IAnalyticsCallback ick) {
    mGluFirebase.initialize(parameterMap, ick);
  }

  public void internal_firebaseUpdateUnderAgeUserStatus(final boolean isUserUnderAge) {
    mGluFirebase.updateUnderAgeUserStatus(isUserUnderAge);
  }

  public void internal_firebaseAllowPersonalizedAds(final boolean allowPersonalizedAds) {
    mGluFirebase.allowPersonalizedAds(allowPersonalizedAds);
  }

  public void internal_logFirebaseEvent(final String eventName, final Map<String, Object> optionalMap) {
    mGluFirebase.logEvent(eventName, optionalMap);
  }

  @Override
  public void shortcircuitEATargetedMarketingOff() {
    for (final IAnalytics an : mAnalytics) {
      an.shortcircuitEATargetedMarketingOff();
    }
  }

  @Override
  public void userAgedUp() {
    for (final IAnalytics an : mAnalytics) {
      an.userAgedUp();
    }
  }

  @Override
  public void setEATargetedMarketing(final boolean enabled) {
    for (final IAnalytics an : mAnalytics) {
      an.setEATargetedMarketing(enabled);
    }
  }
}
