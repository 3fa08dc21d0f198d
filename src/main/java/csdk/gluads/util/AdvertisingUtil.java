/*
 * Static helpers shared by the network integrations: an API-level check, local broadcasts
 * announcing a network or ad markup, a privacy-stage update followed by a broadcast, and a reverse
 * lookup from a reward to its placement name.
 */
package csdk.gluads.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.AdvertisingImpl;

import java.util.Map;

public class AdvertisingUtil {

    /**
     * True on API 21 (Lollipop) and above.
     */
    public static boolean isAPIEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The intent carries no extras and its action is the network name; LocalBroadcastManager
     * delivers it only within this app's process.
     */
    public static void broadcastNetworkIntent(final Context context, final String servedByNetwork) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.sendBroadcast(new Intent(servedByNetwork));
    }

    public static void updatePrivacyInfoAndBroadcast(final Context context, final String network, final String privacyStage,
                                                     final IAction1<PrivacyStatus> networkPrivacyStatusUpdater, final AdvertisingImpl impl) {
        impl.setAdvertisingPrivacyStage(network, privacyStage, networkPrivacyStatusUpdater);
        // The action has the form "privacy.stage.<stage>.<network>" and is sent after the stage
        // has been stored on the implementation.
        broadcastNetworkIntent(context, "privacy.stage." + privacyStage + "." + network);
    }

    public static void broadcastAdMarkup(final Context context, final String action, final String adUnitID, final String adMarkup) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        final Intent intent = new Intent(action);
        intent.putExtra("adUnitID", adUnitID);
        intent.putExtra("adMarkup", adMarkup);
        lbm.sendBroadcast(intent);
    }

    /**
     * Linear scan that returns the first entry whose item and amount both match, or null.
     * Iteration order follows the given map, so with duplicate rewards the key returned depends on
     * that map.
     */
    public static String findPlacementNameForReward(Map<String, Reward> rewards, String currency, int amount) {
        for (Map.Entry<String, Reward> reward : rewards.entrySet()) {
            if (reward.getValue().item.equals(currency) && reward.getValue().amount == amount) {
                return reward.getKey();
            }
        }
        return null;
    }
}
