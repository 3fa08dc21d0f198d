/*
 * Receives custom actions, placement status events and granted rewards from the ads chain.
 */
package csdk.gluads;

public interface IAdvertisingListener {
    void onCustomActionReceived(CustomAction customAction);

    void onPlacementEvent(PlacementEvent event);

    void onRewardReceived(Reward reward);
}
