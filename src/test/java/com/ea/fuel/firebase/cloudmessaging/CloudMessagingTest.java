/*
 * Tests the push-messaging bridge, with a shadow in place of the engine's native callback that
 * records each token it gets. The first test launches the game with two extras named with the
 * fuel.fcm prefix and one unprefixed extra. It then delivers a new intent without them, checking
 * that the stored notification data is rebuilt for each intent. The second test asks for a token
 * with no Play services on the device and polls up to about five seconds for the Firebase task,
 * expecting it to fail with no token delivered.
 */
package com.ea.fuel.firebase.cloudmessaging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ea.gp.easportsufc2.UFCMainActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import emulator.EmulatedDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The launch data of a notification reaches the engine; without Google's services no push token does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudMessagingTest.Engine.class)
public class CloudMessagingTest {

    /** The engine's side of the JNI callback. */
    @Implements(CloudMessagingManager.class)
    public static class Engine {
        /**
         * Static list filled by the shadowed native method; the failure test expects it to stay
         * empty.
         */
        static final List<String> tokens = new ArrayList<>();

        @Implementation
        protected static void NativeOnRegisteredForRemoteNotifications(String deviceToken) {
            tokens.add(deviceToken);
        }
    }

    @Before
    public void arm64Device() throws Exception {
        EmulatedDevice.useArm64Cpu();
        EmulatedDevice.startContentProviders();
    }

    @Test
    public void eachIntentReplacesTheNotificationData() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("fuel.fcm.id", "7").putExtra("fuel.fcm.count", 3)
                .putExtra("campaign", "spring");
        ActivityController<UFCMainActivity> game = Robolectric.buildActivity(UFCMainActivity.class, launch).setup();

        // Only the string extra fuel.fcm.id appears in the JSON: the integer fuel.fcm.count and
        // the unprefixed campaign extra are both left out.
        assertEquals("{\"fuel.fcm.id\":\"7\"}", CloudMessagingManager.getNotificationData());

        game.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("campaign", "summer"));

        // The new intent carries no fuel.fcm extras, so the data becomes the empty string instead
        // of keeping the earlier JSON.
        assertEquals("", CloudMessagingManager.getNotificationData());
    }

    @Test
    public void withoutGoogleServicesTheTokenRequestFailsAndNoTokenReachesTheEngine() throws Exception {
        Robolectric.buildActivity(UFCMainActivity.class).setup();

        CloudMessagingManager.registerForRemoteNotifications();
        Task<String> request = FirebaseMessaging.getInstance().getToken();
        // Polls at most 500 times with 10 ms sleeps, about five seconds, because the token task
        // completes off the test thread.
        for (int i = 0; i < 500 && !request.isComplete(); i++) {
            Thread.sleep(10);
        }
        // Runs any main-thread listeners of the task, so a token callback into the engine would
        // have happened before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertTrue(request.isComplete());
        assertFalse(request.isSuccessful());
        assertTrue(Engine.tokens.isEmpty());
    }
}
