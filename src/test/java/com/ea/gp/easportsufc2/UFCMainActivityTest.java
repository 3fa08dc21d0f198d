/*
 * Builds UFCMainActivity through setup, then checks that it is the GetInstance singleton, that
 * three components are registered and that Play services logged "Init()". It then pauses, stops
 * and destroys the activity and compares the ApplicationLifecycle log in order, plus one lifecycle
 * transition logged under osiris-android. logs turns ShadowLog's items for a tag into their
 * messages in the order they were logged.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.ScreenOrientationComponent;
import com.ea.ironmonkey.components.SensorsComponent;
import com.ea.ironmonkey.components.SplashScreenComponent;

import emulator.EmulatedDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The game starts as Android starts it and follows the activity's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class UFCMainActivityTest {

    @Before
    public void arm64Device() {
        EmulatedDevice.useArm64Cpu();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startsAndForwardsEachLifecycleStep() {
        ActivityController<UFCMainActivity> controller = Robolectric.buildActivity(UFCMainActivity.class).setup();
        // Posted start-up work runs here, before the components and logs are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(controller.get(), UFCMainActivity.GetInstance());
        ComponentManager components = ComponentManager.getInstance();
        assertTrue(components.hasComponent(SplashScreenComponent.class));
        assertTrue(components.hasComponent(ScreenOrientationComponent.class));
        assertTrue(components.hasComponent(SensorsComponent.class));
        assertTrue(logs("UFCGooglePlayServices").contains("Init()"));

        controller.pause().stop().destroy();

        // Exactly six messages in order, one for each lifecycle step, each ending with the
        // activity's simple name; any extra or reordered message fails the test.
        assertEquals(List.of("onActivityCreate UFCMainActivity", "onActivityStart UFCMainActivity",
                "onActivityResume UFCMainActivity", "onActivityPause UFCMainActivity",
                "onActivityStop UFCMainActivity", "onActivityDestroy UFCMainActivity"),
                logs("ApplicationLifecycle"));
        assertTrue(logs("osiris-android").contains("GameActivity::setLifecycle> Lifecycle_Stopped -> Lifecycle_Destroyed"));
    }
}
