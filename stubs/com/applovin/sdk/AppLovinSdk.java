// Stand-in for the AppLovin MAX SDK, which no reachable registry serves: only the members the ads
// plug-in calls. Nothing ever fills, shows or rewards; callbacks are posted to the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk {
    public static final String VERSION = "stand-in";

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static final Map<String, AppLovinSdk> sInstances = new HashMap<>();

    private final AppLovinSdkSettings mSettings;

    private AppLovinSdk(AppLovinSdkSettings settings) {
        mSettings = settings;
    }

    /** One instance per SDK key, as the real SDK keeps. */
    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = sInstances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(settings);
            sInstances.put(sdkKey, sdk);
        }
        return sdk;
    }

    public AppLovinSdkSettings getSettings() {
        return mSettings;
    }

    public void setMediationProvider(String mediationProvider) {
    }

    public void setUserIdentifier(String userIdentifier) {
    }

    public void initializeSdk(final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }

    /** The debugger is a screen of the real SDK; there is none to show here. */
    public void showMediationDebugger() {
    }
}
