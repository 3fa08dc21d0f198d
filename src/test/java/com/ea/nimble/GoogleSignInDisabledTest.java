/*
 * Checks that the game's Google service ends up DISABLED when the application metadata has no Play
 * Games app id. The key is stripped through Robolectric's package manager before the game activity
 * is built, so startup only ever sees the edited metadata.
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.ea.gp.easportsufc2.UFCMainActivity;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without a Play Games app id in the manifest, Google sign-in is disabled. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInDisabledTest {
    @Test
    public void disabledWithoutAPlayGamesAppId() {
        Application app = RuntimeEnvironment.getApplication();
        // Removed before the activity is built, so the metadata the service reads during startup
        // already lacks the key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.google.android.gms.games.APP_ID");
        // Selects the emulated arm64 CPU before the game activity starts, as the other
        // activity-building tests here also do.
        EmulatedDevice.useArm64Cpu();
        Robolectric.buildActivity(UFCMainActivity.class).setup();
        // Other tests show LOGGED_OUT after the same setup with the key present, so DISABLED here
        // comes from the missing app id.
        assertEquals(INimbleAndroidGoogleService.State.DISABLED, NimbleAndroidGoogleServiceImpl.getComponent().getState());
    }
}
