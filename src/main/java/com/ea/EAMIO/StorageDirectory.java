package com.ea.EAMIO;

import android.app.Activity;

/**
 * Java side of the engine's storage-directory lookup: hands native code the activity's internal,
 * cache and external folders at start-up.
 */
public class StorageDirectory {

    private native static void StartupNativeImpl(Activity activity, String filesDir, String cacheDir, String externalFilesDir);
    private native static void ShutdownNativeImpl();

    public static void Startup(Activity activity) {
        java.io.File external = activity.getExternalFilesDir(null);
        StartupNativeImpl(activity, activity.getFilesDir().getAbsolutePath(), activity.getCacheDir().getAbsolutePath(),
                external != null ? external.getAbsolutePath() : null);
    }

    public static void Shutdown() {
        ShutdownNativeImpl();
    }
}
