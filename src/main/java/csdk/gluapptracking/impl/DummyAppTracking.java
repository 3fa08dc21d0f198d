package csdk.gluapptracking.impl;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.Map;

/**
 * Every method here ignores its arguments and does nothing. It also implements
 * IGluAppTrackingInternal, so it can sit among AppTrackingImpl's handlers without failing the cast
 * in AppTrackingImpl.init. Calling destroy or any tracking method any number of times has no
 * effect.
 */
public class DummyAppTracking implements IGluAppTracking, IGluAppTrackingInternal {

  @Override
  public void destroy() {
    // nothing to do
  }

  @Override
  public void trackRevenue(String currency, double price, Map<String, Object> properties) {
    // nothing to do
  }
  
  public void trackRevenueInUsd(final String productId, final double priceInUSD, final Map<String, Object> properties) {
    // nothing to do
  }
  
  @Override
  public void trackRevenue(String productId, String receipt, Map<String, Object> properties) {
    // nothing to do
  }
  
  @Override
  public void internal_trackRevenue(String productId, String currency, double price, double priceInUSD, Map<String, Object> properties) {
    // nothing to do
  }

  @Override
  public void logEvent(String eventName) {
    // nothing to do
  }

  @Override
  public void logEvent(String eventName, Map<String, Object> data) {
    // nothing to do
  }

  @Override
  public void setGlobalProperty(String key, String value, boolean overrideExisting) {
    // nothing to do
  }

  @Override
  public void setCustomProperties(Map<String, Object> properties) {
    // nothing to do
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
  public void setPushToken(String pushNotificationsToken) {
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

  /**
   * The callback is not kept, so nothing is ever published from this class.
   */
  @Override
  public void init(final IAppTrackingInternalCallback callback) {
    // nothing to do
  }
}
