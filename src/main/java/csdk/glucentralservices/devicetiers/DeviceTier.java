package csdk.glucentralservices.devicetiers;

/**
 * A device's quality tier; fallback marks a tier estimated for a GPU model that is not listed.
 */
public class DeviceTier {
    public final int tier;
    public final boolean fallback;

    public DeviceTier(int tier) {
        this(tier, false);
    }

    public DeviceTier(int tier, boolean fallback) {
        this.tier = tier;
        this.fallback = fallback;
    }
}
