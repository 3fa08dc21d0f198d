/*
 * Tests the device queries and system-screen launches that the engine makes through the game
 * activity. Setup plants a sticky battery broadcast, application meta-data and a launch extra
 * before the activity is built, so each later reading has a known source. The first test checks
 * battery state, parameters, version and paths, then screen dimming and the URL, settings, store,
 * permission and exit launches. The second checks the intent that restartApplication hands to the
 * alarm manager.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.WindowManager;

import com.ea.ironmonkey.ExitActivity;
import com.ea.ironmonkey.GameActivity;
import com.ea.ironmonkey.OBBUtilities;

import emulator.EmulatedDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

/** The engine reads the device and opens the system's screens through the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    /**
     * The Robolectric application the activity runs in; its package manager and shadow are used to
     * plant data and to read started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private UFCMainActivity game;

    @Before
    public void startWithAStartupParameter() {
        EmulatedDevice.useArm64Cpu();
        // Sent before the activity exists, so it is already sticky when the game reads it: level
        // 45 of scale 100 gives 0.45, and a temperature of 312 in tenths of a degree gives 31.2.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Bundle metaData = new Bundle();
        metaData.putString("server", "test");
        // Placed on the package info directly, so getApplicationPropertyString reads server=test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Starts from the package's real launch intent and adds the mode extra that
        // getStartupParameter returns.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("mode", "tournament");
        game = Robolectric.buildActivity(UFCMainActivity.class, launch).setup().get();
    }

    @Test
    public void theEngineReadsTheDeviceAndOpensTheSystemScreens() {
        assertEquals(0.45f, game.getBatteryLevel(), 1e-6f);
        assertEquals(31.2f, game.getBatteryTemperature(), 1e-6f);
        assertTrue(game.isBatteryCharging());
        assertEquals("tournament", game.getStartupParameter("mode"));
        assertEquals("test", game.getApplicationPropertyString("server"));
        assertEquals("1.0", GameActivity.getApplicationVersion());
        assertEquals("1.0", AndroidApiUtility.getVersionNumber());
        // Computed first so the getter below has a value, which is expected to equal the APK path.
        OBBUtilities.CalculateOBBFilenameAndOffset();
        assertEquals(AndroidApiUtility.getApkPath(), OBBUtilities.GetOBBFilenameFromWithinAPK());
        assertEquals(game.getCacheDir().getPath(), AndroidApiUtility.getAppCachePath());

        game.SetScreenDimEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        // With dimming enabled, the keep-screen-on flag is cleared once the posted change has run.
        assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        game.openURL("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(game).getNextStartedActivity().getDataString());
        game.OpenSystemSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        // Two handlers resolve the market intent; OpenAppStore is expected to pick the
        // com.android.vending one and start only one activity, as the null check after it shows.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, handler("com.android.chrome"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, handler("com.android.vending"));
        game.OpenAppStore();
        assertEquals("com.android.vending", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());
        assertNull(shadowOf(game).getNextStartedActivity());
        // Takes one comma-separated string and is expected to request both permissions in that
        // order.
        AndroidApiUtility.requestPermissions("android.permission.CAMERA,android.permission.RECORD_AUDIO");
        assertArrayEquals(new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                shadowOf(game).getLastRequestedPermission().requestedPermissions);

        // ExitActivity is started through the application, so its intent is read from the app's
        // shadow rather than the activity's.
        game.exitApplication();
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // Building ExitActivity with that intent is what marks the process as killed.
        Robolectric.buildActivity(ExitActivity.class, exit).setup();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Builds a resolvable entry for a package: the package name is set on both the activity and
     * its application info, and the class name is the package plus ".Store".
     */
    private static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Store";
        return info;
    }

    @Test
    public void restartSchedulesAnImmutableLaunchOfTheGameWithItsParameters() {
        // Here the array's two items become the key and value of the mode=career extra on the
        // restart intent.
        game.restartApplication(new String[] {"mode", "career"});

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Android refuses a PendingIntent without a mutability flag for an app targeting 31 or later.
        assertTrue(shadowOf(alarm.operation).isImmutable());
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(UFCMainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("career", restart.getStringExtra("mode"));
    }
}
