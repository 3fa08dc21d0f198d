/*
 * Starts the game activity under Robolectric on an emulated arm64 CPU and checks the static
 * metrics classes. A shadow ActivityManager returns one fixed memory record whatever pids are
 * asked for, so the memory sums have known values. The second test installs three fake packages
 * and checks the installer name and the permission report. Each test starts a fresh activity
 * first.
 */
package com.ea.fuel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;

import com.ea.gp.easportsufc2.UFCMainActivity;

import emulator.EmulatedDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** The device and app metrics that the engine reads once the game has started. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MetricsTest.ProcessMemory.class)
public class MetricsTest {

    /** The game's process memory as the phone reports it (Robolectric reports none). */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // These values feed the sums asserted below; fields not set here stay 0.
            info.dalvikPss = 30000;
            info.nativePss = 50000;
            info.otherPss = 20000;
            info.dalvikSwappablePss = 1000;
            info.nativeSwappablePss = 2000;
            info.otherSwappablePss = 3000;
            info.dalvikPrivateDirty = 40000;
            return new Debug.MemoryInfo[] {info};
        }
    }

    /**
     * Kept so the permission test can reach the activity's package manager.
     */
    private UFCMainActivity game;

    @Before
    public void startTheGame() {
        EmulatedDevice.useArm64Cpu();
        game = Robolectric.buildActivity(UFCMainActivity.class).setup().get();
    }

    @Test
    public void deviceMetricsGiveTheCpuAndTheProcessMemory() {
        assertTrue(DeviceMetrics.isNeonSupported());
        assertEquals("arm64-v8a,", DeviceMetrics.getCpuArch());
        // The memory readings stay 0 until a snapshot is taken.
        assertEquals(0, DeviceMetrics.getTotalPSSMemoryInKB());

        DeviceMetrics.refreshMemoryInfoSnapshot();

        // 30000 + 50000 + 20000 from the dalvik, native and other PSS; the swappable values 1000,
        // 2000 and 3000 do not enter the total.
        assertEquals(100000, DeviceMetrics.getTotalPSSMemoryInKB());
        assertEquals(100000, DeviceMetrics.getUsedMemoryInKB());
        // Matches dalvikPrivateDirty, the only private-dirty field the shadow sets.
        assertEquals(40000, DeviceMetrics.getTotalDirtyPrivateMemoryInKB());
    }

    @Test
    public void fuelMetricsReportTheInstallerAndAppsAskingForWatchedPermissions() {
        // The installer must be set before FuelMetrics is read, since getIData returns it.
        game.getPackageManager().setInstallerPackageName(game.getPackageName(), "com.android.vending");
        install("com.example.recorder", "/data/app/com.example.recorder-1/base.apk",
                "android.permission.RECORD_AUDIO", "android.permission.READ_SMS");
        install("com.example.camera", "/data/app/com.example.camera-1/base.apk", "android.permission.CAMERA");
        install("com.ea.tools", "/data/app/com.ea.tools-1/base.apk", "android.permission.READ_SMS");

        assertTrue(FuelMetrics.isReady());
        assertEquals("com.android.vending", FuelMetrics.getIData());
        // The recorder asks for both watched permissions, the camera for neither, and com.ea.tools
        // begins with the "com.ea." argument, so the sp array holds the recorder alone.
        String report = FuelMetrics.getPData(3, "android.permission.READ_SMS:3:sms;android.permission.RECORD_AUDIO",
                "com.ea.", "/system/");
        // Only the start and end are checked, so the fields between them are not pinned down here.
        assertTrue(report, report.startsWith("{pc:"));
        assertTrue(report, report.endsWith(",sp:[{pk:\"com.example.recorder\",vc:0,la:\"com.example.recorder\",in:\"-\",sc:\"4:2,sms\"}]}"));
        // A watched entry whose second part is "high" rather than a number turns the whole report
        // into the error object.
        assertEquals("{er:\"ex\"}", FuelMetrics.getPData(3, "android.permission.READ_SMS:high", "com.ea.", "/system/"));
        // With both filter arguments empty, the recorder is still reported.
        assertTrue(FuelMetrics.getPData(3, "android.permission.READ_SMS:3:sms", "", "").contains("com.example.recorder"));
    }

    /**
     * Builds a PackageInfo with the requested permissions and the app's source path and registers
     * it with the shadow package manager.
     */
    private void install(String packageName, String sourceDir, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(game.getPackageManager()).installPackage(info);
    }
}
