/*
 * Drives Google sign-in through the game activity on a Robolectric device without Google Play
 * services. Before login, user-info and server-auth-code requests are answered at once with
 * ACCOUNT_LOGIN_REQUIRED. login then starts Google's sign-in activity for a result. The test
 * builds SignInHubActivity from that captured intent and hands its result back to the game
 * activity. It then checks that exactly one ACCOUNT_LOGIN_FAILED answer arrives, the state stays
 * LOGGED_OUT and no autoLogin key is stored.
 */
package com.ea.nimble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.gp.easportsufc2.UFCMainActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Google sign-in through the game's activity, on a device without Google's services. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    @Test
    public void loginFailsWithoutGoogleServicesAndStaysLoggedOut() throws InterruptedException {
        List<String> answers = new ArrayList<>();
        // Each answer is recorded as "data error", so a call that returns no data reads as "null
        // Error(...)".
        RequestCallback record = (data, error) -> answers.add(data + " " + error);
        EmulatedDevice.useArm64Cpu();
        ActivityController<UFCMainActivity> game = Robolectric.buildActivity(UFCMainActivity.class).setup();
        // Runs the main-looper work queued during startup before the service state is read.
        shadowOf(Looper.getMainLooper()).idle();
        NimbleAndroidGoogleServiceImpl google = NimbleAndroidGoogleServiceImpl.getComponent();
        assertEquals(INimbleAndroidGoogleService.State.LOGGED_OUT, google.getState());
        google.requestUserInfo(record);
        google.requestServerAuthCode("server-client", record);
        // Both answers are present without idling the looper, so the two requests answer
        // synchronously, in call order.
        assertEquals(List.of("null Error(ACCOUNT_LOGIN_REQUIRED): User info not available.",
                "null Error(ACCOUNT_LOGIN_REQUIRED): User is not logged in"), answers);
        answers.clear();

        google.login(null, record);
        // silent sign-in fails on Google's own threads; then Google's sign-in screen runs and answers
        for (int i = 0; i < 200 && shadowOf(game.get()).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.IntentForResult signIn = shadowOf(game.get()).getNextStartedActivityForResult();
        // Built from the exact intent the game started, so the hub sees the same sign-in request.
        ActivityController<SignInHubActivity> hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers the hub's result code and intent to the game activity, as Android does when an
        // activity started for a result finishes; this is what produces the login answer.
        shadowOf(game.get()).receiveResult(signIn.intent, shadowOf(hub.get()).getResultCode(), shadowOf(hub.get()).getResultIntent());

        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("null Error(ACCOUNT_LOGIN_FAILED)"));
        assertEquals(INimbleAndroidGoogleService.State.LOGGED_OUT, google.getState());
        // A failed login leaves no autoLogin key in the component's document storage.
        assertFalse(PersistenceService.getPersistenceForNimbleComponent("com.ea.nimble.android.google",
                Persistence.Storage.DOCUMENT).hasKey("autoLogin"));
    }
}
