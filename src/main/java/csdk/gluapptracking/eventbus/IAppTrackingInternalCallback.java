package csdk.gluapptracking.eventbus;

import java.util.Map;

/**
 * The trackers' way out to the event bus (GluAppTrackingEventHandler publishes each call).
 */
public interface IAppTrackingInternalCallback {
    void onInit(String version);

    void onDestroy();

    void publishFirebaseEvent(String eventName, Map<String, Object> input);

    void publishPushToken(String pushToken);

    void publishValidateInAppPurchase(Map<String, Object> input);

    void publishRevenueReportingStatusUpdated(Map<String, Object> input);
}
