/*
 * Maps a device to a numeric quality tier from its GPU, CPU core count and screen size. The
 * Context entry point reads the screen size and core count through DeviceUtil and passes them to
 * detectQualitySetting. That method fetches the cached GLES data and picks a per-vendor detector
 * by substring match on the GPU vendor or renderer string. Each detector matches renderer
 * substrings to a core-count table that estimateTierByCores resolves. Exact table hits come from
 * tier, while estimates and unknown hardware come from fallback, which uses the two-argument
 * DeviceTier constructor with true.
 */
package csdk.glucentralservices.devicetiers;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

public class DeviceTiers {

    /**
     * Detects device tier for the device that the provided Context instance is running in.
     * @param context The application context instance.
     */
    public static DeviceTier getDeviceTier(final Context context) {
        final Point screenSize = DeviceUtil.getScreenSize(context);
        return getDeviceTier(DeviceUtil.getCpuCount(), screenSize.x, screenSize.y);
    }

    /**
     * Detects device tier for the provided cpu and screen parameters.
     * @param cpuCount The number of cpus.
     * @param screenWidth The width of the device's screen.
     * @param screenHeight the height of the device's screen.
     */
    public static DeviceTier getDeviceTier(final int cpuCount, final int screenWidth, final int screenHeight) {
        return detectQualitySetting(cpuCount, new Point(screenWidth, screenHeight));
    }

    /**
     * Vendor checks run in a fixed order and the first match wins, so a string naming two vendors
     * is handled by the earlier branch. The NVIDIA branch accepts either of two names. When GLES
     * data could not be gathered, or no vendor matches, the result is fallback(1).
     */
    public static DeviceTier detectQualitySetting(final int cpuCount, final Point screenSize) {
        final DeviceUtil.GlesData data = DeviceUtil.getGlesData();
        if (data == null) {
            return fallback(1);
        }

        if (isGpuModel("PowerVR", data.gpuVendor, data.gpuRenderer)) {
            return detectPowerVRQualitySetting(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
        } else if (isGpuModel("Adreno", data.gpuVendor, data.gpuRenderer)) {
            return detectAdrenoQualitySetting(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
        } else if (isGpuModel("Mali", data.gpuVendor, data.gpuRenderer)) {
            return detectMaliQualitySetting(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
        } else if (isGpuModel("NVIDIA Tegra", data.gpuVendor, data.gpuRenderer) ||
                isGpuModel("ULP GeForce", data.gpuVendor, data.gpuRenderer)) {
            return detectNvidiaQualitySetting(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
        } else if (isGpuModel("Vivante", data.gpuVendor, data.gpuRenderer)) {
            return detectVivanteQualitySettings(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
        } else if (isGpuModel("VideoCore", data.gpuVendor, data.gpuRenderer)) {
            return detectVideoCoreQualitySettings(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
        } else {
            return fallback(1);
        }
    }

    /**
     * Renderer checks run top to bottom and the first substring hit decides, so single-core
     * devices get tier 0 before any model check. For 540/544/531 the longer screen side picks the
     * tier: 1920x1080 with 4 cores gives tier 4 and 1280x800 with 4 cores gives tier 3. With 2 or
     * 3 cores, a longer side of 1280 gives tier 3 and 960 gives tier 2.
     */
    private static DeviceTier detectPowerVRQualitySetting(String renderer, int cpuCount, Point screenSize, int esVersion) {
        if (cpuCount == 1) {
            return tier(0);
        } else if ((renderer.contains("540") || renderer.contains("544") || renderer.contains("531")) && cpuCount >= 4) {
            return maxDim(screenSize) > 1800 ? tier(4) : tier(3);
        } else if (renderer.contains("540") || renderer.contains("544") || renderer.contains("531")) {
            return maxDim(screenSize) > 1024 ? tier(3) : tier(2);
        } else if (renderer.contains("Rogue Han")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        } else if (renderer.contains("Rogue Hood")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        } else if (renderer.contains("6250")) {
            return estimateTierByCores(cpuCount, 4, tier(4));
        } else if (renderer.contains("G6200")) {
            return estimateTierByCores(cpuCount, 4, tier(3), 8, tier(5));
        } else if (renderer.contains("G6430")) {
            // Only a shorter side strictly above 1080 and at most 1200, such as 1200x1920, takes
            // the tier-3 table; 1080x1920 and 1440x2560 both take the tier-5 table.
            return minDim(screenSize) > 1080 && minDim(screenSize) <= 1200 ?
                    estimateTierByCores(cpuCount, 4, tier(3)) :
                    estimateTierByCores(cpuCount, 4, tier(5));
        } else if (renderer.contains("GM9446") || renderer.contains("GXA6850")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        } else {
            return calculateBestFallback(renderer, cpuCount, screenSize, esVersion);
        }
    }

    /**
     * Single-core devices return tier 1 before any renderer match. Otherwise the first listed
     * substring found picks the core table, so the order of the checks decides which entry wins
     * when a renderer string contains more than one of them.
     */
    private static DeviceTier detectAdrenoQualitySetting(String renderer, int cpuCount, Point screenSize, int esVersion) {
        if (cpuCount == 1) {
            return tier(1);
        } else if (renderer.contains("225") || renderer.contains("220") || renderer.contains("305")) {
            // Example: 3 cores sits between the entries for 2 and 4, and both are tier 2, so
            // estimateTierByCores returns that tier itself rather than a fallback.
            return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(2));
        } else if (renderer.contains("320")) {
            // Here 3 cores lies between tier 2 and tier 4, so the result is fallback(2); 8 cores
            // runs past the table and gives fallback(4).
            return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(4));
        } else if (renderer.contains("308") || renderer.contains("330") || renderer.contains("405")
                || renderer.contains("418") || renderer.contains("420") || renderer.contains("430")
                || renderer.contains("505") || renderer.contains("510") || renderer.contains("610")) {
            return estimateTierByCores(cpuCount, 4, tier(5), 6, tier(5), 8, tier(5));
        } else if (renderer.contains("506") || renderer.contains("530") || renderer.contains("616")
                || renderer.contains("618") || renderer.contains("630")) {
            return estimateTierByCores(cpuCount, 4, tier(6), 8, tier(6));
        } else if (renderer.contains("306")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        } else if (renderer.contains("304")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        } else if (renderer.contains("203")) {
            return estimateTierByCores(cpuCount, 4, tier(1));
        } else if (renderer.contains("540")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        } else if (renderer.contains("640") || renderer.contains("642") || renderer.contains("650") ||
                renderer.contains("660")) {
            return estimateTierByCores(cpuCount, 8, tier(7));
        } else {
            return calculateBestFallback(renderer, cpuCount, screenSize, esVersion);
        }
    }

    /**
     * Mali has no single-core guard, so a cpuCount of 1 reaches the tables. Below a table's first
     * entry it yields a fallback one tier under that entry, never below 1; for example, 604 with 1
     * core gives fallback(3).
     */
    private static DeviceTier detectMaliQualitySetting(String renderer, int cpuCount, Point screenSize, int esVersion) {
        if (renderer.contains("400")) {
            return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(4));
        } else if (renderer.contains("604")) {
            return estimateTierByCores(cpuCount, 2, tier(4));
        } else if (renderer.contains("628")) {
            return estimateTierByCores(cpuCount, 4, tier(4), 8, tier(5));
        } else if (renderer.contains("760")
                || renderer.contains("860")) {
            return estimateTierByCores(cpuCount, 8, tier(5));
        } else if (renderer.contains("880")) {
            return estimateTierByCores(cpuCount, 4, tier(5), 8, tier(6));
        } else if (renderer.contains("624")) {
            return estimateTierByCores(cpuCount, 6, tier(4));
        } else if (renderer.contains("450")) {
            return estimateTierByCores(cpuCount, 4, tier(3), 8, tier(3));
        } else if (renderer.contains("720")) {
            return estimateTierByCores(cpuCount, 4, tier(2), 8, tier(4));
        } else if (renderer.contains("830")) {
            return estimateTierByCores(cpuCount, 8, tier(4));
        } else if (renderer.contains("G71")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        } else if (renderer.contains("G72") ||
                renderer.contains("G76") ||
                renderer.contains("G77")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        } else if (renderer.contains("G78")) {
            return estimateTierByCores(cpuCount, 8, tier(7));
        } else {
            return calculateBestFallback(renderer, cpuCount, screenSize, esVersion);
        }
    }

    /**
     * K1-64 is tested before the plain K1 check, so it gets the higher table, and an ES 3 device
     * with an unlisted renderer shares the K1 table. In the third branch, a longer screen side
     * above 1024 gives the lower tier 1 at 2 cores, otherwise tier 2.
     */
    private static DeviceTier detectNvidiaQualitySetting(String renderer, int cpuCount, Point screenSize, int esVersion) {
        if (renderer.contains("K1-64") || renderer.contains("X1")) {
            return estimateTierByCores(cpuCount, 2, tier(6));
        } else if (renderer.contains("K1") || esVersion >= 3) {
            return estimateTierByCores(cpuCount, 2, tier(5), 4, tier(6));
        } else if (cpuCount >= 2) {
            return estimateTierByCores(cpuCount, 2, maxDim(screenSize) > 1024 ? tier(1) : tier(2), 4, tier(4));
        } else {
            // Reached only with fewer than 2 cores and an ES version below 3.
            return calculateBestFallback(renderer, cpuCount, screenSize, esVersion);
        }
    }

    /**
     * Unlike the PowerVR, Adreno, Mali and NVIDIA detectors, unmatched renderers here return
     * fallback(1) rather than the ES-based estimate.
     */
    private static DeviceTier detectVivanteQualitySettings(String renderer, int cpuCount, Point screenSize, int esVersion) {
        if (renderer.contains("GC1000") || renderer.contains("GC2000")) {
            return estimateTierByCores(cpuCount, 2, tier(1), 4, tier(1));
        } else if (renderer.contains("GC7000UL")) {
            return estimateTierByCores(cpuCount, 4, tier(2));
        } else {
            return fallback(1);
        }
    }

    /**
     * Only renderers containing "IV HW" get a core table; any other VideoCore renderer is
     * fallback(1).
     */
    private static DeviceTier detectVideoCoreQualitySettings(String renderer, int cpuCount, Point screenSize, int esVersion) {
        if (renderer.contains("IV HW")) {
            return estimateTierByCores(cpuCount, 2, tier(2));
        } else {
            return fallback(1);
        }
    }

    private static DeviceTier tier(int tierValue) {
        return new DeviceTier(tierValue);
    }

    private static DeviceTier calculateBestFallback(String renderer, int cpuCount, Point screenSize, int esVersion) {
        // No known model matched; estimate from the ES version and core count
        int baseline = esVersion - 2;
        if (cpuCount >= 4) {
            // Example: ES 3 gives a baseline of 1, so 8 cores gives fallback(5), exactly 4 cores
            // gives fallback(4) and 2 cores gives fallback(3). The renderer and screen size do not
            // affect the result.
            return fallback(cpuCount > 4 ? baseline + 4 : baseline + 3);
        } else {
            return fallback(baseline + 2);
        }
    }

    private static DeviceTier fallback(int tier) {
        return new DeviceTier(tier, true);
    }

    private static int maxDim(Point screenSize) {
        return Math.max(screenSize.x, screenSize.y);
    }

    private static int minDim(Point screenSize) {
        return Math.min(screenSize.x, screenSize.y);
    }

    /**
     * Case-sensitive substring test on both strings. A null or empty vendor or renderer is skipped
     * instead of searched, so either string alone can identify the GPU.
     */
    private static boolean isGpuModel(final String expectedVendor, final String vendor, final String renderer) {
        return (!TextUtils.isEmpty(vendor) && vendor.contains(expectedVendor))
                || (!TextUtils.isEmpty(renderer) && renderer.contains(expectedVendor));
    }

    /**
     * coreToTierPart must hold alternating Integer core counts and DeviceTier values, in ascending
     * core order. An exact core match returns that pair's tier. A count below the first entry
     * gives a fallback one tier lower, at least 1. A count between two entries returns the upper
     * tier when both tiers are equal, else a fallback of the smaller tier. A count above every
     * entry gives a fallback of the last tier. Example with (4, tier 5, 8, tier 6): 4 cores gives
     * tier 5, 6 cores fallback(5), 2 cores fallback(4) and 12 cores fallback(6).
     */
    private static DeviceTier estimateTierByCores(int cores, final Object... coreToTierPart) {
        DeviceTier prevSettings = null;
        for (int i = 0; i < coreToTierPart.length; i += 2) {
            Integer coresISettings = (Integer) coreToTierPart[i];
            DeviceTier tierISettings = (DeviceTier) coreToTierPart[i + 1];
            if (cores <= coresISettings) {
                if (cores == coresISettings) {
                    return tierISettings;
                }

                return prevSettings == null ? fallback(Math.max(1,
                        tierISettings.tier - 1)) : prevSettings.tier == tierISettings.tier ? tierISettings : fallback(
                        Math.min(prevSettings.tier, tierISettings.tier));
            }
            prevSettings = tierISettings;
        }
        return fallback(prevSettings == null ? 1 : prevSettings.tier);
    }

}
