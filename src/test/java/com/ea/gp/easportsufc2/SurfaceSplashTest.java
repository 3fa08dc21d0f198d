/*
 * Checks that the activity's surface view is the one inflated under R.layout.main and starts with
 * no background. It then creates the surface through EmulatedDevice and expects
 * SplashScreenComponent to be enabled with a background set, and the background cleared once the
 * splash is turned off.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;

import com.ea.ironmonkey.components.SplashScreenComponent;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The surface from R.layout.main shows the splash once it is created, until the engine turns it off. */
@RunWith(RobolectricTestRunner.class)
public class SurfaceSplashTest {

    @Test
    public void theCreatedSurfaceShowsTheSplash() {
        EmulatedDevice.useArm64Cpu();
        UFCMainActivity activity = Robolectric.buildActivity(UFCMainActivity.class).setup().get();
        SurfaceView surface = activity.getSurfaceView();
        assertSame(activity.findViewById(R.id.surfaceview), surface);
        assertNull(surface.getBackground());

        EmulatedDevice.createSurface(surface);
        // Setting the background happens in posted work, so the looper is idled before checking
        // it, and again after disabling.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SplashScreenComponent.GetSplashEnabled());
        assertNotNull(surface.getBackground());

        SplashScreenComponent.SetSplashEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(surface.getBackground());
    }
}
