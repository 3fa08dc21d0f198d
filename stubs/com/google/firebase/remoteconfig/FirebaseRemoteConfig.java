/*
 * Stand-in for Firebase Remote Config (not served by the registries this project reaches). No
 * Firebase server is reachable: the settings are kept and written to the device log.
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;
    private FirebaseRemoteConfigSettings mSettings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
        Log.d("FirebaseRemoteConfig", "minimum fetch interval " + settings.getMinimumFetchIntervalInSeconds() + " s");
        return Tasks.forResult(null);
    }
}
