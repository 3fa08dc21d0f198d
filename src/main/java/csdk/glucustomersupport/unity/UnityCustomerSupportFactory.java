/*
 * Builds a customer-support instance for a Unity game object from JSON strings. The activity is
 * fetched lazily through a getter that throws when Unity has no current activity, and a non-empty
 * runtime config is parsed into a map before both configs go to GluFactory. The returned instance
 * gets a listener that sends notification-count events back to the named game object as JSON.
 */
package csdk.glucustomersupport.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import csdk.glucustomersupport.GluFactory;
import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.IGluCustomerSupportListener;
import csdk.glucustomersupport.NotificationCountEvent;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.JsonUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

public class UnityCustomerSupportFactory {
    public IGluCustomerSupport createCustomerSupport(String gameObject, String jsonConfig, String jsonRuntimeConfig) {
        final Callable<Activity> activityGetter = new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                Activity ret = UnityPlayer.currentActivity;
                if (ret == null) {
                    // Thrown as an Error rather than returning null, so a missing activity fails
                    // at the point the getter is called.
                    throw new Error("Current activity is null.");
                }

                return ret;
            }
        };
        Map<String, Object> rtConfigMap;
        // An empty or null runtime config becomes a null map instead of a parse error.
        if (!TextUtils.isEmpty(jsonRuntimeConfig)) {
            try {
                rtConfigMap = JsonUtil.parseJsonObject(jsonRuntimeConfig);
            } catch (JSONException e) {
                // Malformed runtime JSON surfaces as an exception thrown through
                // GluUtil.propagate.
                throw GluUtil.propagate(e);
            }
        } else {
            rtConfigMap = null;
        }
        
        // An empty main config string is turned into null before reaching the factory.
        final IGluCustomerSupport ret = new GluFactory().createCustomerSupport(activityGetter, GluUtil.emptyToNull(jsonConfig), rtConfigMap);
        ret.setListener(new UnityCustomerSupportListener(gameObject));
        return ret;
    }

    private static class UnityCustomerSupportListener implements IGluCustomerSupportListener {
        private final String gameObject;

        public UnityCustomerSupportListener(String gameObject) {
            this.gameObject = gameObject;
        }


        @Override
        public void onQueryNotificationCount(NotificationCountEvent event) {
            // The game object must define a method with this exact name to receive the JSON event.
            UnityPlayer.UnitySendMessage(gameObject, "AndroidCustomerSupportOnQueryNotificationCount", JsonUtil.toJson(event));
        }
    }
}
