package com.ea.EAIO;

import android.app.Activity;
import android.content.res.AssetManager;

/**
 * Java side of the engine's EAIO file subsystem: hands the activity's assets and files folder to
 * native code at start-up and releases them at shutdown.
 */
public class EAIO {

    private native static void StartupNativeImpl(Activity activity, AssetManager assets, String filesDir);
    private native static void ShutdownNativeImpl();

    public static void Startup(Activity activity) {
        StartupNativeImpl(activity, activity.getAssets(), activity.getFilesDir().getAbsolutePath());
    }

    public static void Shutdown() {
        ShutdownNativeImpl();
    }
}
