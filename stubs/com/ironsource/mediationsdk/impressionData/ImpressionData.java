// Stand-in for the ironSource mediation SDK, which no reachable registry serves: only the members the
// ads plug-in calls. Nothing ever fills, shows or rewards; callbacks are posted to the main looper.
package com.ironsource.mediationsdk.impressionData;

import org.json.JSONObject;

/** One paid impression; none is ever made here. */
public interface ImpressionData {
    String getAdUnit();

    String getPlacement();

    Double getRevenue();

    String getInstanceId();

    String getInstanceName();

    String getAuctionId();

    String getAdNetwork();

    JSONObject getAllData();
}
