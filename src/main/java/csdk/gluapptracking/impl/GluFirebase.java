/*
 * Turns tracking calls into named events with property maps and publishes them through the
 * callback's publishFirebaseEvent, dropping any event whose name is on the exclusion list. Both
 * revenue methods build a map of fixed keys, merge in the caller's properties without overwriting
 * those keys, and pass it to logEvent, so revenue events are filtered the same way as other
 * events. internal_trackRevenue takes the USD path. init must run before any event is logged,
 * because logEvent dereferences the stored callback. The remaining calls are ignored.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.List;
import java.util.Map;

public class GluFirebase implements IGluAppTracking, IGluAppTrackingInternal {

  private final YLogger mLog = YLoggerFactory.getLogger(getClass());

  /**
   * Held as the given list, not copied. Entries are cast to String when compared, so each entry
   * must be a String, and a null list means nothing is excluded.
   */
  private final List<Object> mEventExclusionList;

  private IAppTrackingInternalCallback mCallback;

  public GluFirebase(final List<Object> eventExclusionList) {

    this.mEventExclusionList = eventExclusionList;
  }

  @Override
  public void init(final IAppTrackingInternalCallback callback) {

    this.mCallback = callback;
  }

  @Override
  public void destroy() {
    // nothing to do
  }

  @Override
  public void trackRevenue(final String currency, final double price, final Map<String, Object> properties) {

    YLoggers.method(this.mLog, currency, price, properties);

    // The fixed keys go in first so that a caller's currency or value property cannot replace
    // them. For example, price 1.99 with properties {value: 5, item: x} yields value 1.99 and item
    // x.
    final Map<String, Object> data = Common.createMap();
    data.put("currency", currency);
    data.put("value", price);

    if (null != properties) {
      for (final String k : properties.keySet()) {
        if (!data.containsKey(k)) {
          data.put(k, properties.get(k));
        }
      }
    }

    // This goes through logEvent, so an exclusion-list entry of purchase suppresses these revenue
    // events too.
    this.logEvent("purchase", data);
  }
  
  @Override
  public void trackRevenueInUsd(final String productId, final double priceInUSD, final Map<String, Object> properties) {

    YLoggers.method(this.mLog, productId, priceInUSD, properties);

    final Map<String, Object> data = Common.createMap();
    data.put("price", priceInUSD);
    // A null product id is sent as sku anonymous rather than being left out.
    data.put("sku", productId == null ? "anonymous" : productId);

    if (null != properties) {
      for (final String k : properties.keySet()) {
        if (!data.containsKey(k)) {
          data.put(k, properties.get(k));
        }
      }
    }

    this.logEvent("trackRevenue", data);
  }
  
  @Override
  public void trackRevenue(String productId, String receipt, Map<String, Object> properties) {
    // nothing to do
  }
  
  @Override
  public void internal_trackRevenue(String productId, String currency, double price, double priceInUSD, Map<String, Object> properties) {
    
    // Only the product id, the USD price and the properties are used; the currency and the local
    // price are dropped.
    this.trackRevenueInUsd(productId, priceInUSD, properties);
  }

  @Override
  public void logEvent(final String eventName) {
    if (this.excludeEvent(eventName)) {
      return;
    }

    YLoggers.method(this.mLog, eventName);

    // The overload without data passes a null map to the callback.
    this.mCallback.publishFirebaseEvent(eventName, null);
  }

  @Override
  public void logEvent(final String eventName, final Map<String, Object> data) {
    if (this.excludeEvent(eventName)) {
      return;
    }

    YLoggers.method(this.mLog, eventName, data);

    this.mCallback.publishFirebaseEvent(eventName, data);
  }

  @Override
  public void onPause() {
    // nothing to do
  }

  @Override
  public void onResume() {
    // nothing to do
  }

  @Override
  public void onActivityPause() {
    // nothing to do
  }

  @Override
  public void onActivityResume() {
    // nothing to do
  }

  @Override
  public void setPushToken(final String pushNotificationsToken) {
    // nothing to do
  }

  @Override
  public void setGlobalProperty(final String key, final String value, final boolean overrideExisting) {
    // nothing to do
  }

  @Override
  public void setCustomProperties(final Map<String, Object> properties) {
    // nothing to do
  }

  @Override
  public void internal_SetRevID(String revID) {
    // nothing to do
  }

  @Override
  public void setAppTrackingListener(IAppTrackingListener listener) {
    // nothing to do
  }
  
  @Override
  public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    // nothing to do
  }

  @Override
  public void internal_logAdRevenueInUSD(double adRevenue) {
    // nothing to do
  }
  
  @Override
  public void internal_SetUserID(String userID) {
    // nothing to do
  }

  private boolean excludeEvent(final String eventName) {
    if (this.mEventExclusionList != null) {
      final int count = this.mEventExclusionList.size();
      for (int ndx = 0; ndx < count; ndx++) {
        // Matching is exact and case-sensitive through String.equals, so a null eventName never
        // matches and is never excluded.
        if (((String) this.mEventExclusionList.get(ndx)).equals(eventName)) {
          return true;
        }
      }
    }
    return false;
  }
}
