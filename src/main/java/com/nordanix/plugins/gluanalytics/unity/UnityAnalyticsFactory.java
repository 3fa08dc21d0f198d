/*
 * Builds Analytics clients for the Unity layer. It wraps an AnalyticsFactory made from the current
 * Unity activity's application context, and it turns an optional runtime-config JSON string into a
 * map before delegating.
 */
package com.nordanix.plugins.gluanalytics.unity;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsFactory;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;

public class UnityAnalyticsFactory {
    private final AnalyticsFactory factory;

    /**
     * UnityPlayer.currentActivity must already be set when this object is made; only its
     * application context is kept.
     */
    public UnityAnalyticsFactory() {
        factory = new AnalyticsFactory(UnityPlayer.currentActivity.getApplicationContext());
    }

    public Analytics createAnalytics(String jsonConfig, String jsonRuntimeConfig) {
        Map<String, Object> rtConfigMap = null;
        // A null or empty runtime string hands null to the factory, and malformed JSON surfaces as
        // an unchecked exception through Common.propagate.
        if (!TextUtils.isEmpty(jsonRuntimeConfig)) {
            try {
                rtConfigMap = CollectionUtil.parseJsonObject(jsonRuntimeConfig);
            } catch (JSONException ex) {
                throw Common.propagate(ex);
            }
        }

        return factory.createAnalytics(jsonConfig, rtConfigMap);
    }

}
