/* Stand-in for Singular's ad-revenue record (see Singular): one ad impression's revenue and where it came from. */
package com.singular.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds its fields in a private map that only toString reads, whereas Singular's class is itself a
 * JSONObject.
 */
public class SingularAdData {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public SingularAdData(String adPlatform, String currency, double revenue) {
        fields.put("platform", adPlatform);
        fields.put("currency", currency);
        fields.put("revenue", revenue);
    }

    private SingularAdData with(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public SingularAdData withAdUnitId(String adUnitId) {
        return with("adUnitId", adUnitId);
    }

    public SingularAdData withAdUnitName(String adUnitName) {
        return with("adUnitName", adUnitName);
    }

    public SingularAdData withImpressionId(String impressionId) {
        return with("impressionId", impressionId);
    }

    public SingularAdData withNetworkName(String networkName) {
        return with("networkName", networkName);
    }

    public SingularAdData withAdPlacementName(String placementName) {
        return with("placementName", placementName);
    }

    public SingularAdData withAdType(String adType) {
        return with("adType", adType);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
