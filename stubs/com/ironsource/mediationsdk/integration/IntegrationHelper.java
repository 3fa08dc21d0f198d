// Stand-in for the ironSource mediation SDK, which no reachable registry serves: only the members the
// ads plug-in calls. Nothing ever fills, shows or rewards; callbacks are posted to the main looper.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "ironSource stand-in: no adapters to validate");
    }
}
