/*
 * Builds reward descriptions from configuration and resolves the placement name used for a
 * rewarded ad. getPlacement looks the incoming name up in a shared reward map: a String entry is
 * an alias, a Map entry supplies reward, amount and hash, and otherwise the extra map supplies
 * them. The final name is the hash if present, else reward plus separator plus amount, and that
 * composed name is checked once more for an alias.
 */
package csdk.gluads.util;

import csdk.gluads.Reward;

import java.util.Map;

public class RewardUtil {
    /**
     * A null config yields an empty map; each entry's key becomes both the map key and the
     * reward's placement.
     */
    public static Map<String, Reward> parseRewardListFromConfig(Map<String, Object> config) {
        Map<String, Reward> ret = Common.createMap();

        if (config != null) {
            for (Map.Entry<String, Object> kv : config.entrySet()) {
                String placement = kv.getKey();
                Reward reward = toReward(placement, kv.getValue());
                ret.put(placement, reward);
            }
        }

        return ret;
    }

    public static Reward toReward(String placement, Object rewardObj) {
        String item = ConfigUtil.getString(rewardObj, "reward");
        Integer amount = ConfigUtil.getInteger(rewardObj, "amount");
        return new Reward(Common.uuid(), placement, null, "rewardedInterstitial", item, amount);
    }

    public static PlacementInfo getPlacement(PlacementInfo placementInfo,
                                             Map<String, Object> rewardMap,
                                             Map<String, Object> extra,
                                             String sep) {
        Object rewardInfo;
        // Reads of rewardMap hold its monitor, so they coordinate with any writer that locks the
        // same map.
        synchronized (rewardMap) {
            rewardInfo = rewardMap.get(placementInfo.mName);
        }

        PlacementInfo result = new PlacementInfo(placementInfo.mSource, placementInfo.mName);

        if (rewardInfo != null && rewardInfo instanceof String) {
            result.mName = (String)rewardInfo;
        } else {
            String rewardVal = null;
            int amountVal = 0;
            String hashVal;

            if (rewardInfo != null && rewardInfo instanceof Map) {
                //使用SDK (penguin)创建的广告位
                rewardVal = ConfigUtil.getString(rewardInfo, "reward", null);
                amountVal = ConfigUtil.getInteger(rewardInfo, "amount", 0);
                hashVal = ConfigUtil.getString(rewardInfo, "hash", null);
                result.mSource = "SDK (penguin)";
            } else {
                //使用广告位直接作为id
                rewardVal = ConfigUtil.getString(extra, "reward", null);
                amountVal = ConfigUtil.getInteger(extra, "amount", 0);
                hashVal = ConfigUtil.getString(extra, "hash", null);

                if (rewardVal != null) {
                    result.mSource = "APP";
                }
            }

            if (hashVal != null) {
                result.mName = hashVal;
            } else if (rewardVal != null) {
                // Example: reward "coins", amount 100 and sep "_" give "coins_100", and amount 0
                // gives "coins_0". If neither hash nor reward is found, the copied original name
                // is kept.
                result.mName = rewardVal + sep + String.valueOf(amountVal);

                synchronized (rewardMap) {
                    rewardInfo = rewardMap.get(result.mName);
                }

                if (rewardInfo != null && rewardInfo instanceof String) {
                    //重复的古来用新的广告位复写
                    result.mName = (String)rewardInfo;
                }
            }
        }

        return result;
    }
}
