/*
 * Starts the activity and drives UFCGooglePlayServices through Start, an achievement unlock with a
 * request to show achievements, and an activity result with request code 9000. After each step the
 * test expects an alert dialog showing the signin_other_error text. shownMessage waits for that
 * dialog, reads it, dismisses it and resets ShadowAlertDialog, so each later wait can only see a
 * newly shown dialog.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** With no games service the player stays signed out and is told so; achievements stay closed. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    /** Play services hand a failed connection from a worker thread to the main looper. */
    private static String shownMessage() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 250 rounds of 20 ms, about 5 seconds, idling the main looper each round so work
        // posted from another thread can show the dialog. If nothing appears, the cast below gets
        // null and the test fails.
        for (int i = 0; i < 250 && ShadowAlertDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void signInFailsAndThePlayerIsTold() throws InterruptedException {
        EmulatedDevice.useArm64Cpu();
        UFCMainActivity game = Robolectric.buildActivity(UFCMainActivity.class).setup().get();
        UFCGooglePlayServices games = UFCGooglePlayServices.getInstance();
        String signInError = game.getString(R.string.signin_other_error);

        games.Start(false);
        assertEquals(signInError, shownMessage());

        games.UnlockAchievement("first_win");
        games.ShowAchievementsRequested();
        assertEquals(signInError, shownMessage());
        // Nothing was started for a result, so the achievements screen stayed closed.
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        // A cancelled result for request code 9000 shows the same error again.
        game.onActivityResult(9000, Activity.RESULT_CANCELED, null);
        assertEquals(signInError, shownMessage());
        games.Stop();
    }
}
