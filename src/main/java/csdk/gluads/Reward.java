/*
 * Immutable record of a granted reward: the ad and placement that produced it, the mediation
 * network, and the item and amount. The amount is a plain int with no range check.
 */
package csdk.gluads;

public class Reward {
    public final String identifier;
    public final String placement;
    public final String mediationNetwork;
    public final String advertisementType;
    public final String item;
    public final int amount;

    public Reward(String identifier, String placement, String mediationNetwork, String advertisementType, String item, int amount) {
        this.identifier = identifier;
        this.placement = placement;
        this.mediationNetwork = mediationNetwork;
        this.advertisementType = advertisementType;
        this.item = item;
        this.amount = amount;
    }
}
