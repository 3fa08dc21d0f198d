/*
 * Null-object listener: callers can hold INSTANCE instead of null and call it without checks.
 */
package csdk.gluads.impl;

import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;

/**
 * The listener in place while none is set: events go nowhere.
 */
public class NullAdvertisingListener implements IAdvertisingListener {
    /**
     * One shared instance is enough because the listener holds no state.
     */
    public static final NullAdvertisingListener INSTANCE = new NullAdvertisingListener();

    @Override
    public void onCustomActionReceived(final CustomAction customAction) {
    }

    @Override
    public void onPlacementEvent(final PlacementEvent event) {
    }

    @Override
    public void onRewardReceived(final Reward reward) {
    }
}
