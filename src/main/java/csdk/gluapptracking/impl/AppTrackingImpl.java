/*
 * Fans each tracking call out to a set of named handlers, so many handlers act as one
 * IGluAppTracking. The constructor copies the handler map. init then passes the shared callback to
 * every handler and registers lifecycle callbacks that turn application and activity pause and
 * resume events into the matching forwarding methods. Most calls just loop over the handler
 * values. setCustomProperties can also derive a PrivacyStatus, which goes to a separate list of
 * privacy listeners rather than to the handlers. destroy tears down the handlers, the callback and
 * the lifecycle hook, after which the forwarding loops find an empty map.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.GluActivityLifecycleCallbacks;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction2;

import java.util.List;
import java.util.Map;

public class AppTrackingImpl implements IGluAppTracking {

  /**
   * Filled once from the constructor argument by putAll, so later changes to the caller's map are
   * not seen here; destroy empties it.
   */
  private final Map<String, IGluAppTracking> mHandlers = Common.createMap();
  /**
   * Kept as the caller's own list object, not a copy; entries may be null and are skipped when a
   * status is published.
   */
  private final List<IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;
  /**
   * When true, setCustomProperties only forwards the properties and never derives a privacy status
   * from them.
   */
  private final boolean mDisableCustomPrivacyFlags;

  /**
   * Set by init; destroy calls its onDestroy only when it is non-null.
   */
  private IAppTrackingInternalCallback mCallback;

  /**
   * The one activity whose own pause and resume events are forwarded; destroy clears it.
   */
  private Activity mActivity;
  /**
   * Non-null only between init and destroy, and destroy uses it as its guard, so a destroy before
   * init does nothing.
   */
  private GluActivityLifecycleCallbacks mActivityLifeCycleCallbacks;

  public AppTrackingImpl(final Activity activity,
                         final Map<String, IGluAppTracking> handlers,
                         final List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers,
                         final boolean disableCustomPrivacyFlags) {
    
    this.mHandlers.putAll(handlers);
    this.mPrivacyStatusUpdateHandlers = privacyStatusUpdateHandlers;
    this.mActivity = activity;
    this.mDisableCustomPrivacyFlags = disableCustomPrivacyFlags;
  }

  // Interface implementation and overrides.
  public void init(final IAppTrackingInternalCallback callback) {

    // Every handler must also implement IGluAppTrackingInternal, or the cast throws
    // ClassCastException; handlers receive the callback before the lifecycle events are hooked up.
    for (final IGluAppTracking handler : this.mHandlers.values()) {
      ((IGluAppTrackingInternal) handler).init(callback);
    }

    this.mCallback = callback;

    // Lifecycle events arrive as event-name strings, and any name other than the four tested below
    // is ignored.
    this.mActivityLifeCycleCallbacks = new GluActivityLifecycleCallbacks(this.mActivity, new IAction2<String, Activity> () {
      public void apply(String event, Activity activity) {
        // Application-level events are forwarded whatever activity is passed.
        if ("onApplicationResumed".equals(event)) {
          AppTrackingImpl.this.onResume();
        } else if ("onApplicationPaused".equals(event)) {
          AppTrackingImpl.this.onPause();
        } else if ("onActivityResumed".equals(event)) {
          // Activity events count only for the activity given to the constructor, and once destroy
          // clears mActivity they are all ignored.
          if (AppTrackingImpl.this.mActivity != null && AppTrackingImpl.this.mActivity.equals(activity)) {
            AppTrackingImpl.this.onActivityResume();
          }
        } else if ("onActivityPaused".equals(event)) {
          if (AppTrackingImpl.this.mActivity != null && AppTrackingImpl.this.mActivity.equals(activity)) {
            AppTrackingImpl.this.onActivityPause();
          }
        }
      }
    });
  }

  @Override
  public void destroy() {
    // A second destroy (the bus's, then the owner's) finds nothing left to tear down.
    if (this.mActivityLifeCycleCallbacks == null) {
      return;
    }

    // Handlers are torn down before the map is cleared, so every later forwarding call loops over
    // nothing.
    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.destroy();
    }

    this.mHandlers.clear();

    if (this.mCallback != null) {
      // The callback hears onDestroy only after all handlers have been destroyed.
      this.mCallback.onDestroy();
    }

    this.mActivityLifeCycleCallbacks.destroy();
    // Nulling this field is what makes a repeated destroy return at the guard above.
    this.mActivityLifeCycleCallbacks = null;
    this.mActivity = null;
  }

  @Override
  public void trackRevenue(final String currency, final double price, final Map<String, Object> properties) {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.trackRevenue(currency, price, properties);
    }
  }

  @Override
  public void trackRevenueInUsd(final String productId, final double priceInUSD, final Map<String, Object> properties) {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.trackRevenueInUsd(productId, priceInUSD, properties);
    }
  }
  
  @Override
  public void trackRevenue(final String productId, final String receipt, final Map<String, Object> properties) {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.trackRevenue(productId, receipt, properties);
    }
  }  
  
  @Override
  public void internal_trackRevenue(final String productId, final String currency, final double price, final double priceInUSD, final Map<String, Object> properties) {
    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.internal_trackRevenue(productId, currency, price, priceInUSD, properties);
    }
  }

  @Override
  public void logEvent(final String eventName) {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.logEvent(eventName);
    }
  }

  @Override
  public void logEvent(final String eventName, final Map<String, Object> data) {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.logEvent(eventName, data);
    }
  }

  @Override
  public void onPause() {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.onPause();
    }
  }

  @Override
  public void onResume() {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.onResume();
    }
  }

  @Override
  public void onActivityPause() {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.onActivityPause();
    }
  }

  @Override
  public void onActivityResume() {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.onActivityResume();
    }
  }

  @Override
  public void setPushToken(final String pushNotificationsToken) {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.setPushToken(pushNotificationsToken);
    }
  }

  @Override
  public void setGlobalProperty(String key, String value, boolean overrideExisting) {

    // TextUtils.isEmpty is true for both a null and an empty key, so such a property reaches no
    // handler.
    if (TextUtils.isEmpty(key)) {
      return;
    }

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.setGlobalProperty(key, value, overrideExisting);
    }
  }

  @Override
  public void setCustomProperties(Map<String, Object> properties) {

    // Handlers always receive the full properties map, whether or not a privacy status is derived
    // from it.
    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.setCustomProperties(properties);
    }

    // try to extract privacy status data out of the properties
    if (!this.mDisableCustomPrivacyFlags) {

      // A status is built only when all seven keys are present. With every key except teen, for
      // example, containsAll ends false and no status is published. Only presence is checked, not
      // the value, so a key mapped to null still counts.
      final String[] desiredKeys = new String[]{"gdprApplies", "hasConsent", "ccpaApplies", "ccpaOptOut", "underAgeUser", "teen", "eaTargetedMarketing"};
      boolean containsAll = true;
      for (String key : desiredKeys) {
        if (!properties.containsKey(key)) {
          containsAll = false;
          break;
        }
      }

      if (containsAll) {

        // Each flag is read through ConfigUtil.getBoolean with false passed as the default
        // argument.
        final Boolean gdprApplies = ConfigUtil.getBoolean(properties, "gdprApplies", false);
        final Boolean hasConsent = ConfigUtil.getBoolean(properties, "hasConsent", false);
        final Boolean ccpaApplies = ConfigUtil.getBoolean(properties, "ccpaApplies", false);
        final Boolean ccpaOptOut = ConfigUtil.getBoolean(properties, "ccpaOptOut", false);
        final Boolean underAgeUser = ConfigUtil.getBoolean(properties, "underAgeUser", false);
        final Boolean teen = ConfigUtil.getBoolean(properties, "teen", false);
        final Boolean EATargetedMarketing = ConfigUtil.getBoolean(properties, "eaTargetedMarketing", false);

        // Published through internal_updatePrivacyStatus, so it reaches the privacy listeners and
        // not the tracking handlers.
        internal_updatePrivacyStatus(new PrivacyStatus(gdprApplies, hasConsent, ccpaApplies, ccpaOptOut, underAgeUser, teen, EATargetedMarketing));
      }
    }
  }

  @Override
  public void internal_SetRevID(String revID) {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.internal_SetRevID(revID);
    }
  }
  
  @Override
  public void setAppTrackingListener(IAppTrackingListener listener) {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.setAppTrackingListener(listener);
    }
  }

  @Override
  public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

    // Listeners run in list order within this call, and an exception thrown by one stops the ones
    // after it.
    for (final IAction1<PrivacyStatus> handler : this.mPrivacyStatusUpdateHandlers) {
      if (handler != null) {
        handler.apply(privacyStatus);
      }
    }
  }

  @Override
  public void internal_logAdRevenueInUSD(double adRevenue) {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.internal_logAdRevenueInUSD(adRevenue);
    }
  }
  
  @Override
  public void internal_SetUserID(String userID) {

    for (final IGluAppTracking handler : this.mHandlers.values()) {
      handler.internal_SetUserID(userID);
    }
  }
}
