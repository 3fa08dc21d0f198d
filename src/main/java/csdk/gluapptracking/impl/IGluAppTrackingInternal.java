package csdk.gluapptracking.impl;

import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

/**
 * What AppTrackingImpl needs from each tracker beside IGluAppTracking: the callback to the bus.
 */
public interface IGluAppTrackingInternal {
    void init(IAppTrackingInternalCallback callback);
}
