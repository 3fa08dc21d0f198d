/*
 * Forwards user-acquisition calls to the Singular SDK through package-private static methods, each
 * first passing its arguments to debugPrint and then delegating. initialize builds a
 * SingularConfig from the key pair and starts the SDK with the application context of the activity
 * that ApplicationEnvironment reports as current. The other methods hand their arguments straight
 * to the matching Singular call and return its result where it has one.
 */
package com.ea.fuel.useracquisition;

import android.util.Log;

import com.ea.nimble.ApplicationEnvironment;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

public class Utility {

	private static final String LOG_TAG = "com.ea.fuel.useracquisition.Utility";
	
	/**
	 * Kept false, so debugPrint never reaches Log.d, though callers still build the message
	 * strings.
	 */
	private static final boolean debugLogEnabled = false;
    
	private static void debugPrint(String debug) {
		if (debugLogEnabled)
			Log.d(LOG_TAG, debug);
    }
	
	static void initialize(String apiKey, String secretKey) {
		debugPrint("initialize - apiKey: " + apiKey);
		
		SingularConfig config = new SingularConfig(apiKey, secretKey);
	    Singular.init(ApplicationEnvironment.getCurrentActivity().getApplicationContext(), config);
    }

    static void sendCustomRevenueEvent(String sku, String currency, float amount) {
    	debugPrint("sendCustomRevenueEvent - sku: " + sku + ", currency: " + currency + ", amount: " + amount);
    	
    	// Reports a purchase under the fixed event name "__iap__" with quantity 1, empty product
    	// name and category, and amount passed twice as total and per-item price; amount 4.99 for
    	// sku "gem_pack" sends 4.99 for one item.
    	Singular.customRevenue("__iap__", currency, amount, sku, "", "", 1, amount);
    }

    static void sendEvent(String eventName) {
    	debugPrint("sendEvent - eventName: " + eventName);
    	
    	Singular.event(eventName);
    }
    
    static boolean setGlobalProperty(String key, String value, boolean overrideExisting) {
    	debugPrint("setGlobalProperty - key: " + key + ", value: " + value + ", overrideExisting:" + overrideExisting);
    	
    	return Singular.setGlobalProperty(key, value, overrideExisting);
    }
    
    static void unsetGlobalProperty(String key) {
    	debugPrint("setGlobalProperty - key: " + key);
    	
    	Singular.unsetGlobalProperty(key);
    }
    
    static void setCustomUserId(String userId) {
    	debugPrint("setCustomUserId - userId: " + userId);
    	
    	Singular.setCustomUserId(userId);
    }
    
    static boolean isTrackingStopped() {
    	debugPrint("isTrackingStopped");
    	
    	return Singular.isAllTrackingStopped();
    }
    
    static void trackingOptIn(boolean isEligibleAge) {
    	debugPrint("trackingOptIn - isEligibleAge: " + isEligibleAge);
    	
    	// Opts in first; only when isEligibleAge is false is the user also flagged as under 13.
    	Singular.trackingOptIn();
    	if (!isEligibleAge) {
    		Singular.trackingUnder13();
    	}
    }
    
    static void stopTracking() {
    	debugPrint("stopTracking");
    	
    	Singular.stopAllTracking();
    }
    
    static void resumeTracking() {
    	debugPrint("resumeTracking");
    	
    	Singular.resumeAllTracking();
    }
}
