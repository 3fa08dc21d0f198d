package csdk.gluapptracking;

import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.Map;

/**
 * Reports store purchases once a validation service has checked their receipts. It hears the
 * validation results on the event bus.
 */
public interface IRevenueReportingImpl extends GluEventBus.IEventHandler {
    /** Starts the store connection; validation requests go out through the callback. */
    void init(IAppTrackingInternalCallback callback);

    void destroy();

    /** Retries the purchases still waiting for the store or for validation. */
    void onResume();

    void setUserID(String userID);

    void trackRevenue(String productId, String receipt, Map<String, Object> extra);

    void handleIAPEvents(GluEventBus gluEventBus);
}
