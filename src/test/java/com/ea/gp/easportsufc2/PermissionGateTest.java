/*
 * Follows the game's permission gate with WRITE_EXTERNAL_STORAGE as the one permission left
 * ungranted: the request, a denial, the rationale screen, the hand-off to the app's settings page
 * and a later resume once it is granted. gameStarted checks ShadowLog for an "onActivityStart"
 * message on the ApplicationLifecycle tag as the sign the game has begun. Config installs
 * EmulatedDevice.RuntimePermissions for the permission checks.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;


/** The game starts only once the permissions it asks for are granted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmulatedDevice.RuntimePermissions.class)
public class PermissionGateTest {

    private static boolean gameStarted() {
        // True once any message on that tag starts with "onActivityStart". Logs build up during
        // the test, so once true it stays true.
        return ShadowLog.getLogsForTag("ApplicationLifecycle").stream().anyMatch(item -> item.msg.startsWith("onActivityStart"));
    }

    @Test
    public void aMissingPermissionIsAskedForThenExplainedAndTheGameStartsOnceGranted() {
        EmulatedDevice.useArm64Cpu();
        // Six permissions are granted up front, which leaves WRITE_EXTERNAL_STORAGE as the only
        // one in the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.READ_EXTERNAL_STORAGE, "com.android.vending.BILLING",
                "com.google.android.c2dm.permission.RECEIVE");

        ActivityController<UFCMainActivity> controller = Robolectric.buildActivity(UFCMainActivity.class).setup();
        UFCMainActivity game = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(gameStarted());

        // The player denies it: the next check explains why the game needs it.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The next resume checks the permissions again and, seeing the denial, starts the
        // rationale activity instead of the game.
        controller.pause().resume();
        Intent rationale = shadowOf(game).getNextStartedActivity();
        assertEquals(PermissionsRationaleDialogBoxActivity.class.getName(), rationale.getComponent().getClassName());
        assertFalse(gameStarted());

        // Built from the very intent the game started, so it sees the same extras.
        PermissionsRationaleDialogBoxActivity screen =
                Robolectric.buildActivity(PermissionsRationaleDialogBoxActivity.class, rationale).setup().get();
        assertEquals(screen.getString(R.string.access_request_external_storage_explanation),
                ((TextView) screen.findViewById(R.id.text_view_id)).getText().toString());
        // OK opens the application-details settings for this package, finishes the screen and
        // kills the process; ShadowProcess records the kill.
        screen.findViewById(R.id.ok_btn_id).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        assertTrue(screen.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Granted in the settings: the game starts when it comes back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pausing and resuming runs the check again. The looper is idled so the posted start can
        // log onActivityStart.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gameStarted());
    }
}
