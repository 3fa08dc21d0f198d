package com.ea.rwfilesystem;

import android.app.Activity;
import android.content.res.AssetManager;

/**
 * Java side of the engine's RenderWare file system: hands the activity's assets and folders to
 * native code.
 */
public class rwfilesystem {

    private native static void StartupNativeImpl(Activity activity, AssetManager assets, String filesDir);
    private native static void ShutdownNativeImpl();

    public static void Startup(Activity activity) {
        StartupNativeImpl(activity, activity.getAssets(), activity.getFilesDir().getAbsolutePath());
    }

    public static void Shutdown() {
        ShutdownNativeImpl();
    }
}
