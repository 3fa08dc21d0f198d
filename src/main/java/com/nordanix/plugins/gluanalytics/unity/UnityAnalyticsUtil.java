/*
 * Static adapters that take string-encoded arguments, convert them, and forward each call to the
 * given Analytics client. Numeric strings become Long values. Each trailing JSON string goes
 * through JSONObjectToMap, so an empty string means no extra data and malformed JSON ends in an
 * unchecked exception. The perf calls and getCustomProperties pass results through or reshape them
 * without parsing.
 */
package com.nordanix.plugins.gluanalytics.unity;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.CustomProperties;
import com.nordanix.plugins.gluanalytics.PerfMeasure;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;

import java.util.Map;

import org.json.JSONException;

public class UnityAnalyticsUtil {
	public static void logEvent(Analytics client, String category, String id, String attributes,
	                              String tags, String value, String placementId, String data) {

		// A null or empty value becomes null rather than zero, so "" reports no numeric value
		// while "0" reports 0; text such as "12a" throws NumberFormatException before the client
		// is called.
		Long numericValue = (!TextUtils.isEmpty(value)) ? Long.parseLong(value) : null;
		Long placementID = (!TextUtils.isEmpty(placementId)) ? Long.parseLong(placementId) : null;

		client.logEvent(category, id, attributes, tags,
			numericValue, placementID, JSONObjectToMap(data));
	}

	public static void logInAppPurchaseInUsd(Analytics client, double usdPrice, String productId, String missionId, String missionType,
	                                         String missionTier, long currencyBalance, long inventoryBalance, long impressions, String data) {

		client.logInAppPurchaseInUsd(usdPrice, productId, missionId, missionType, missionTier,
			currencyBalance, inventoryBalance, impressions, JSONObjectToMap(data));
	}

	public static void logTutorialStepCompleted(Analytics client, String stepName, long stepNumber, String tutorialName, long impressions, String data) {
		client.logTutorialStepCompleted(stepName, stepNumber, tutorialName, impressions, JSONObjectToMap(data));
	}

	public static void logMissionStarted(Analytics client, String missionId, String missionType, String missionTier,
	                                     long currencyBalance, long inventoryBalance, long impressions, String data) {

		client.logMissionStarted(missionId, missionType, missionTier, currencyBalance, inventoryBalance, impressions, JSONObjectToMap(data));
	}

	public static void logMissionFailed(Analytics client, String missionId, String missionFailureId, String missionType, String missionTier,
	                                    long currencyBalance, long inventoryBalance, long impressions, String data) {

		client.logMissionFailed(missionFailureId, missionId, missionType, missionTier, currencyBalance, inventoryBalance, impressions, JSONObjectToMap(data));
	}

	public static void logMissionCompleted(Analytics client, String complete, String type, String tier, long currencyBalance, long inventoryBalance,
	                                       long impressions, String data) {

		client.logMissionCompleted(complete, type, tier, currencyBalance, inventoryBalance, impressions, JSONObjectToMap(data));
	}


	public static void logCurrencySink(Analytics client, long currencyCount, String currencyId, String itemId, String name, String missionId, String missionFailureId, String missionType, long currencyBalance, long inventoryBalance, long impressions, String data) {
		client.logCurrencySink(currencyCount, currencyId, itemId, name, missionId, missionFailureId, missionType, currencyBalance, inventoryBalance, impressions, JSONObjectToMap(data));
	}

	public static void logCurrencySource(Analytics client, long currencyCount, String currencyId, String itemId, String itemName, String missionId, String missionFailureId, String missionType, long currencyBalance, long inventoryBalance, long impressions, String data) {
		client.logCurrencySource(currencyCount, currencyId, itemId, itemName, missionId, missionFailureId, missionType, currencyBalance, inventoryBalance, impressions, JSONObjectToMap(data));
	}


	public static void logAdvertisementOpportunity(Analytics client, String placementId, String ontologyToponymId, long impressions, boolean success, String data) {
		client.logAdvertisementOpportunity(placementId, ontologyToponymId, impressions, success, JSONObjectToMap(data));
	}

	public static void perfSampleStart(Analytics client, String placementId, int flags, String data) {
		client.perfSampleStart(placementId, flags, JSONObjectToMap(data));
	}

	public static void perfSampleEnd(Analytics client, String placementId, String data) {
		client.perfSampleEnd(placementId, JSONObjectToMap(data));
	}

	public static PerfMeasure perfGetValues(Analytics client) {
		return client.perfGetValues();
	}

	public static boolean perfSampleAction(Analytics client, String placementId, int flags) {
		return client.perfSampleAction(placementId, flags);
	}

	public static void setCustomProperties(Analytics client, String jsonProperties) {
		// An empty jsonProperties string hands the client a null map, not an empty one.
		client.setCustomProperties(JSONObjectToMap(jsonProperties));
	}

	/**
	 * Copies only the usageSharing and internalTargetedAds entries of the client's map into a new
	 * CustomProperties and drops any other keys; a value under either key that is not a Boolean
	 * raises ClassCastException.
	 */
	public static CustomProperties getCustomProperties(Analytics client) {
		Map<String, Object> map = client.getCustomProperties();
		CustomProperties properties = new CustomProperties();
		properties.usageSharing = ((Boolean) map.get("usageSharing"));
		properties.internalTargetedAds = ((Boolean) map.get("internalTargetedAds"));

		return properties;
	}

	/**
	 * Shared by every method here that carries a data string. Null or empty input returns null
	 * rather than an empty map, and a JSONException is rethrown unchecked so callers need no
	 * throws clause. For {"level":3} the result maps "level" to 3, a Long when the API 11 parser
	 * is used.
	 */
	private static Map<String, Object> JSONObjectToMap( String json) {
		if (TextUtils.isEmpty(json)) return null;
		try {
			return CollectionUtil.parseJsonObject(json);
		} catch (JSONException ex) {
			throw Common.propagate(ex);
		}
	}
}
