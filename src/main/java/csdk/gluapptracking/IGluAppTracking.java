package csdk.gluapptracking;

import java.util.Map;

/**
 * The app-tracking plug-in as the engine and Unity use it (GluAppTrackingFactory.createAppTracking).
 * The internal_ calls come from the event bus.
 */
public interface IGluAppTracking {
    void destroy();

    void trackRevenue(String currency, double price, Map<String, Object> properties);

    void trackRevenueInUsd(String productId, double priceInUSD, Map<String, Object> properties);

    /** A store purchase (its receipt), reported once the store and the validation service confirm it. */
    void trackRevenue(String productId, String receipt, Map<String, Object> properties);

    void internal_trackRevenue(String productId, String currency, double price, double priceInUSD, Map<String, Object> properties);

    void logEvent(String eventName);

    void logEvent(String eventName, Map<String, Object> data);

    void onPause();

    void onResume();

    void onActivityPause();

    void onActivityResume();

    void setPushToken(String pushNotificationsToken);

    void setGlobalProperty(String key, String value, boolean overrideExisting);

    void setCustomProperties(Map<String, Object> properties);

    void internal_SetRevID(String revID);

    void setAppTrackingListener(IAppTrackingListener listener);

    void internal_updatePrivacyStatus(PrivacyStatus privacyStatus);

    void internal_logAdRevenueInUSD(double adRevenue);

    void internal_SetUserID(String userID);
}
