/*
 * Builds analytics records for purchases, tutorial steps, missions, currency flows, ads and
 * cross-promotion, and hands each one to an IAnalytics through internal_logEvent,
 * internal_logEvent_adImpression or internal_trackRevenueInUsd. Most public methods copy the
 * caller's map into a new map. They add fixed keys through the private put helpers and then log
 * one event. The purchase-flow and cross-promo methods pass the caller's map on instead. Absent
 * numbers are marked by sentinels: Long.MIN_VALUE for balances and the step number, and any
 * negative value for seconds in game.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;

import java.util.Locale;
import java.util.Map;

public class AnalyticsHelper
{
    /**
     * Ad type used by opportunity events, both as the "ad_type" data entry and as the event's
     * fourth argument.
     */
    private static final String REWARDED_AD_TYPE = "rewardedInterstitial";

    /**
     * Emits two records per purchase: an "IAP_SUCCESS" event whose value is the price converted to
     * cents and carries the full data map, and a dollar revenue record that carries only the pack
     * id and four keys copied from the caller's data.
     */
    public static void logInAppPurchaseInUsd(IAnalytics analytics, double price, String sku, String missionId,
        String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ?> data)
    {
        Map<String, Object> jsonData = CollectionUtil.createMap();
        CollectionUtil.putAll(jsonData, data);

        CollectionUtil.putIfNotEmpty(jsonData, "iap_pack", sku);

        putMission(jsonData, missionId, missionType, missionTier);
        putBalance(jsonData, hcBalance, scBalance);
        putSecondsInGame(jsonData, secondsInGame);

        // The first and fourth string slots and the trailing long slot stay null; the converted
        // price is the only numeric value.
        analytics.internal_logEvent(null, "IAP", "IAP_SUCCESS", null, Conversion.usdToCents(price), null, jsonData);

        Map<String, Object> revenueData = CollectionUtil.createMap();
        // The pack id is put directly here, so the revenue map holds "iap_pack" even when sku is
        // null or empty, unlike the conditional put above.
        revenueData.put("iap_pack", sku);
        // The caller's map may be null, so it is checked before its keys are read; keys that are
        // missing or null are left out of the revenue map.
        if (data != null)
        {
            CollectionUtil.putIfNotNull(revenueData, "amt", data.get("amt"));
            CollectionUtil.putIfNotNull(revenueData, "catalog_amt", data.get("catalog_amt"));
            CollectionUtil.putIfNotNull(revenueData, "ft", data.get("ft"));
            CollectionUtil.putIfNotNull(revenueData, "testPurchase", data.get("testPurchase"));
        }

        analytics.internal_trackRevenueInUsd(price, null, null, null, revenueData);
    }


    /**
     * Converts cents to dollars and delegates, so both entry points build the same two records.
     */
    public static void logInAppPurchaseInCents(IAnalytics analytics, long price, String sku, String missionId,
        String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ?> data)
    {
        logInAppPurchaseInUsd(analytics, Conversion.centsToUsd(price), sku, missionId, missionType, missionTier,
            hcBalance, scBalance, secondsInGame, data);
    }

    public static void logTutorialStepCompleted(IAnalytics analytics, String stepName, long stepNumber,
        String tutorialId, long secondsInGame, Map<String, ?> data)
    {
        Map<String, Object> jsonData = CollectionUtil.createMap();
        CollectionUtil.putAll(jsonData, data);

        // Zero-pads the step number to at least three digits with an English locale, e.g. step 7
        // named "intro" gives "007_intro" and step 1234 gives "1234_intro"; this put replaces any
        // "tid" the caller passed.
        String tid = String.format(Locale.ENGLISH, "%03d_%s", stepNumber, stepName);
        jsonData.put("tid", tid);
        putSecondsInGame(jsonData, secondsInGame);

        // An empty step name becomes null in the first slot, and the step number goes in the last
        // numeric slot unless it is the Long.MIN_VALUE sentinel.
        analytics.internal_logEvent(Common.emptyToNull(stepName), "PROG", "TUTORIAL_STEP_COMPLETED", null, null,
            (stepNumber != Long.MIN_VALUE) ? stepNumber : null, jsonData);
    }

    /**
     * Started, failed and completed missions share logMissionResolution and differ only in event
     * name and failure reason.
     */
    public static void logMissionStarted(IAnalytics analytics, String missionId, String missionType,
        String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ?> data)
    {
        logMissionResolution(analytics, "MISSION_STARTED", null, missionId, missionType, missionTier, hcBalance,
            scBalance, secondsInGame, data);
    }

    public static void logMissionFailed(IAnalytics analytics, String failureReason, String missionId,
        String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ?> data)
    {
        logMissionResolution(analytics, "MISSION_FAILED", failureReason, missionId, missionType, missionTier, hcBalance,
            scBalance, secondsInGame, data);
    }

    public static void logMissionCompleted(IAnalytics analytics, String missionId, String missionType,
        String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ?> data)
    {
        logMissionResolution(analytics, "MISSION_COMPLETED", null, missionId, missionType, missionTier, hcBalance,
            scBalance, secondsInGame, data);
    }

    /**
     * The event name depends on the currency: "hc" gives HC_SINK, "sc" gives SC_SINK, and anything
     * else gives TC_SINK; the cost is the event value.
     */
    public static void logCurrencySink(IAnalytics analytics, long cost, String currencyName, String item,
        String itemCategory, String missionId, String missionType, String missionTier, long hcBalance, long scBalance,
        long secondsInGame, Map<String, ?> data)
    {
        Map<String, Object> jsonData = CollectionUtil.createMap();
        CollectionUtil.putAll(jsonData, data);

        CollectionUtil.putIfNotEmpty(jsonData, "item", item);
        CollectionUtil.putIfNotEmpty(jsonData, "item_category", itemCategory);
        // "cur" is only added for currencies other than "hc" and "sc", because those two are
        // already named by the event; null also counts as neither here.
        CollectionUtil.putIf(jsonData, isTC(currencyName), "cur", currencyName);

        putMission(jsonData, missionId, missionType, missionTier);
        putBalance(jsonData, hcBalance, scBalance);
        putSecondsInGame(jsonData, secondsInGame);

        analytics.internal_logEvent(null, "ECO", currencyToSink(currencyName), null, cost, null, jsonData);
    }

    /**
     * Mirrors logCurrencySink with source fields and HC_SOURCE, SC_SOURCE or TC_SOURCE as the
     * event name.
     */
    public static void logCurrencySource(IAnalytics analytics, long cost, String currencyName, String source,
        String sourceType, String missionId, String missionType, String missionTier, long hcBalance, long scBalance,
        long secondsInGame, Map<String, ?> data)
    {
        Map<String, Object> jsonData = CollectionUtil.createMap();
        CollectionUtil.putAll(jsonData, data);

        CollectionUtil.putIfNotEmpty(jsonData, "source", source);
        CollectionUtil.putIfNotEmpty(jsonData, "source_type", sourceType);
        CollectionUtil.putIf(jsonData, isTC(currencyName), "cur", currencyName);

        putMission(jsonData, missionId, missionType, missionTier);
        putBalance(jsonData, hcBalance, scBalance);
        putSecondsInGame(jsonData, secondsInGame);

        analytics.internal_logEvent(null, "ECO", currencyToSource(currencyName), null, cost, null, jsonData);
    }

    public static void logAdvertisementLoaded(IAnalytics analytics, String placement, String network, boolean success,
        String adType, String error, Map<String, ?> data)
    {
        Map<String, Object> jsonData = CollectionUtil.createMap();
        CollectionUtil.putAll(jsonData, data);
        putAdInfo(jsonData, placement, network, adType);
        // The fill result is sent as the string "1" or "0", not as a boolean.
        jsonData.put("filled", (success) ? "1" : "0");
        CollectionUtil.putIfNotEmpty(jsonData, "errorCode", error);

        analytics.internal_logEvent(placement, "AD", "AD_REQUEST", adType, null, null, jsonData);
    }

    public static void logAdvertisementShown(IAnalytics analytics, String placement, String network, String adType,
        Double pubRevenue, Map<String, ?> data)
    {
        Map<String, Object> jsonData = CollectionUtil.createMap();
        CollectionUtil.putAll(jsonData, data);
        putAdInfo(jsonData, placement, network, adType);

        // Impressions use a separate IAnalytics method; publisher revenue is converted to decimal
        // cents when present, and null leaves the value slot empty.
        analytics.internal_logEvent_adImpression(placement, "AD", "AD_IMPRESSION", adType,
            (pubRevenue != null) ? Conversion.usdToCentsInDecimal(pubRevenue) : null, null, jsonData);
    }

    public static void logAdvertisementClicked(IAnalytics analytics, String placement, String network, String adType,
        Map<String, ?> data)
    {
        Map<String, Object> jsonData = CollectionUtil.createMap();
        CollectionUtil.putAll(jsonData, data);
        putAdInfo(jsonData, placement, network, adType);

        analytics.internal_logEvent(placement, "AD", "AD_CLICKED", adType, null, null, jsonData);
    }

    public static void logAdvertisementShowAttempt(IAnalytics analytics, String placement, String network, String adType,
        Map<String, ?> data)
    {
        Map<String, Object> jsonData = CollectionUtil.createMap();
        CollectionUtil.putAll(jsonData, data);
        putAdInfo(jsonData, placement, network, adType);

        analytics.internal_logEvent(placement, "AD", "AD_SHOW_ATTEMPT", adType, null, null, jsonData);
    }

    public static void logAdvertisementDismissed(IAnalytics analytics, String placement, String network, String adType,
        Map<String, ?> data)
    {
        Map<String, Object> jsonData = CollectionUtil.createMap();
        CollectionUtil.putAll(jsonData, data);
        putAdInfo(jsonData, placement, network, adType);

        analytics.internal_logEvent(placement, "AD", "AD_DISMISSED", adType, null, null, jsonData);
    }

    /**
     * The network is fixed to "moPub" and the ad type to the rewarded constant, whatever ad the
     * caller showed.
     */
    public static void logAdvertisementOpportunity(IAnalytics analytics, String placement, String rewardItem,
        long rewardAmount, boolean missed, Map<String, ?> data)
    {
        Map<String, Object> jsonData = CollectionUtil.createMap();
        CollectionUtil.putAll(jsonData, data);
        putAdInfo(jsonData, placement, "moPub", REWARDED_AD_TYPE);
        CollectionUtil.putIfNotEmpty(jsonData, "reward_item", rewardItem);
        // rewardAmount is a primitive long, so it is boxed and never null, and "reward_amount" is
        // added on every call.
        CollectionUtil.putIfNotNull(jsonData, "reward_amount", rewardAmount);
        jsonData.put("missed", (missed) ? "1" : "0");

        analytics.internal_logEvent(placement, "AD", "AD_OPPORTUNITY", REWARDED_AD_TYPE, null, null, jsonData);
    }

    /**
     * Passes the event map through unchanged, under the fixed first string "PURCHASE_FLOW".
     */
    public static void logInAppPurchaseEvent(IAnalytics analytics, String name, Map<String, ?> event)
    {
        analytics.internal_logEvent("PURCHASE_FLOW", "IAP", name, null, null, null, event);
    }

    /**
     * Writes "adType" into the caller's own map rather than into a copy, so the map must accept
     * puts and the caller sees the new key afterwards.
     */
    public static void logCrossPromoBlocked(IAnalytics analytics, String placement, String adType,
        Map<String, Object> data)
    {
        CollectionUtil.putIfNotEmpty(data, "adType", adType);
        analytics.internal_logEvent(placement, "SDK", "CROSS_PROMO", "BLOCKED", null, null, data);
    }

    /**
     * Cross-promo events differ only in the fourth slot ("BLOCKED", "IMPRESSION", "CLICKED"), and
     * the caller's map is passed on as is.
     */
    public static void logCrossPromoShown(IAnalytics analytics, String placement, Map<String, ?> data)
    {
        analytics.internal_logEvent(placement, "SDK", "CROSS_PROMO", "IMPRESSION", null, null, data);
    }

    public static void logCrossPromoClicked(IAnalytics analytics, String placement, Map<String, ?> data)
    {
        analytics.internal_logEvent(placement, "SDK", "CROSS_PROMO", "CLICKED", null, null, data);
    }

    /**
     * Each mission field is written only when it is non-empty, under the short keys "mid", "mt"
     * and "tier".
     */
    private static void putMission(Map<String, Object> json, String id, String type, String tier)
    {
        CollectionUtil.putIfNotEmpty(json, "mid", id);
        CollectionUtil.putIfNotEmpty(json, "mt", type);
        CollectionUtil.putIfNotEmpty(json, "tier", tier);
    }

    /**
     * Long.MIN_VALUE means the balance is unknown and the key is omitted; zero and negative
     * balances are real and are kept.
     */
    private static void putBalance(Map<String, Object> json, long hc, long sc)
    {
        CollectionUtil.putIf(json, hc != Long.MIN_VALUE, "hc", hc);
        CollectionUtil.putIf(json, sc != Long.MIN_VALUE, "sc", sc);
    }

    private static void putSecondsInGame(Map<String, Object> json, long secondsInGame)
    {
        // Zero and up are written; any negative value means time in game is unknown, e.g. -1 omits
        // "tig".
        CollectionUtil.putIf(json, secondsInGame >= 0, "tig", secondsInGame);
    }

    private static boolean isHC(String currency)
    {
        return "hc".equals(currency);
    }

    private static boolean isSC(String currency)
    {
        return "sc".equals(currency);
    }

    /**
     * The match is exact and case-sensitive, so "HC", "gems" and null all count as a third
     * currency.
     */
    private static boolean isTC(String currency)
    {
        return !isHC(currency) && !isSC(currency);
    }

    /**
     * Example: "sc" gives "SC_SINK", while "SC" or null gives "TC_SINK".
     */
    private static String currencyToSink(String currency)
    {
        if (isHC(currency))
        {
            return "HC_SINK";
        }
        if (isSC(currency))
        {
            return "SC_SINK";
        }

        return "TC_SINK";
    }

    private static String currencyToSource(String currency)
    {
        if (isHC(currency))
        {
            return "HC_SOURCE";
        }
        if (isSC(currency))
        {
            return "SC_SOURCE";
        }

        return "TC_SOURCE";
    }

    private static void putAdInfo(Map<String, Object> json, String placement, String network, String adType)
    {
        CollectionUtil.putIfNotEmpty(json, "game_placement", placement);
        CollectionUtil.putIfNotEmpty(json, "network", network);
        CollectionUtil.putIfNotEmpty(json, "ad_type", adType);
    }

    /**
     * The resolution string becomes the event name, and an empty failure reason becomes null in
     * the fourth slot.
     */
    private static void logMissionResolution(IAnalytics analytics, String resolution, String failureReason,
        String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame,
        Map<String, ?> data)
    {
        Map<String, Object> jsonData = CollectionUtil.createMap();
        CollectionUtil.putAll(jsonData, data);

        putMission(jsonData, missionId, missionType, missionTier);
        putBalance(jsonData, hcBalance, scBalance);
        putSecondsInGame(jsonData, secondsInGame);

        analytics.internal_logEvent(null, "PROG", resolution, Common.emptyToNull(failureReason), null, null, jsonData);
    }
}
