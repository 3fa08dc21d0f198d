package com.ea.nimble.tracking;

import com.ea.nimble.Base;

/** Nimble's tracking: the TrackingWrangler, which passes each call on to every tracker. */
public class Tracking {
    public static ITracking getComponent() {
        return (ITracking) Base.getComponent("com.ea.nimble.tracking");
    }
}
