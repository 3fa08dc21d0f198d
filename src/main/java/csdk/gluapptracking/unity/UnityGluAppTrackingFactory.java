/*
 * Builds an app-tracking object for a Unity game. The optional runtime-config JSON is parsed into
 * a map, and the tracker is created against Unity's current activity. A listener is then attached
 * that sends each deep-link event back to a named Unity game object as a JSON message.
 */
package csdk.gluapptracking.unity;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import csdk.gluapptracking.DeepLinkEvent;
import csdk.gluapptracking.GluAppTrackingFactory;
import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.JsonUtil;

import java.util.Map;

import org.json.JSONException;

public class UnityGluAppTrackingFactory {
    public IGluAppTracking createAppTracking(String gameObject, String jsonConfig, String jsonRuntimeConfig)
    {
        // Stays null when the runtime-config string is null or empty, so the factory gets no
        // runtime map rather than an empty one.
        Map<String, Object> rtConfigMap = null;
        if (!TextUtils.isEmpty(jsonRuntimeConfig)) {
            try {
                rtConfigMap = JsonUtil.parseJsonObject(jsonRuntimeConfig);
            } catch (JSONException e) {
                // Parse errors are rethrown unchecked through Common.propagate, so callers on the
                // Unity side need no checked-exception handling.
                throw Common.propagate(e);
            }
        }

        IGluAppTracking ret = new GluAppTrackingFactory(UnityPlayer.currentActivity).createAppTracking(jsonConfig,
                rtConfigMap);
        ret.setAppTrackingListener(new UnityAppTrackingListener(gameObject));
        return ret;
    }

    /**
     * Serializes each deep-link event with JsonUtil.toJson and sends it via UnitySendMessage to
     * the game object given at construction. The receiving script must define a method named
     * "AndroidAppTrackingOnDeepLinkEvent".
     */
    private static class UnityAppTrackingListener implements IAppTrackingListener
    {
        private final String  gameObject;

        private UnityAppTrackingListener(String gameObject) {
            this.gameObject = gameObject;
        }

        @Override
        public void onDeepLinkEvent(DeepLinkEvent event) {
            String json = JsonUtil.toJson(event);
            UnityPlayer.UnitySendMessage(gameObject, "AndroidAppTrackingOnDeepLinkEvent", json);
        }
    }
}
