/*
 * Tests the dialogs the engine opens and waits on, running each engine call on a single-thread
 * executor while the test thread drives the main looper. The ask helper waits until a dialog
 * appears or the call ends. Buttons are then pressed, and the future yields the chosen index.
 * Further tests cover dismissal on pause, the message-box callback and quit button, and the exit
 * confirmation.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.ea.ironmonkey.MessageBox;

import emulator.EmulatedDevice;
import emulator.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The dialogs the engine shows; the engine's thread waits for the player's answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.Texts.class)
public class DialogTest {

    private ActivityController<UFCMainActivity> controller;
    private UFCMainActivity activity;
    /**
     * ShowMessage and ShowTextPrompt wait for an answer that comes from main-looper work the test
     * thread runs, so the calls are made from this separate thread.
     */
    private final ExecutorService engineThread = Executors.newSingleThreadExecutor();

    @Before
    public void startGame() {
        EmulatedDevice.useArm64Cpu();
        controller = Robolectric.buildActivity(UFCMainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks on the engine's thread and runs the main thread until the dialog is up. */
    private <T> Future<T> ask(Callable<T> question) throws InterruptedException {
        // Reset so getLatestAlertDialog stays null until the new dialog is shown rather than
        // returning a leftover one.
        ShadowAlertDialog.reset();
        Future<T> answer = engineThread.submit(question);
        // Ends when the dialog is up or the call has already returned; the 5 ms sleep gives the
        // engine thread time to post the dialog.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && !answer.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer;
    }

    private static AlertDialog shown() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        // Clicks on the latest dialog, then idles so the click's posted work, which answers the
        // waiting call, runs.
        shown().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theEngineGetsTheChosenButtonAndTypedText() throws Exception {
        Future<Integer> message = ask(() -> activity.ShowMessage("Rematch?", new String[] {"Yes", "No"}));
        // With the buttons Yes and No, the neutral button maps to index 1; in the prompt below,
        // the positive button for the single OK maps to 0.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, (int) message.get(5, TimeUnit.SECONDS));

        Future<Integer> prompt = ask(() -> activity.ShowTextPrompt("Fighter", "Your name", new String[] {"OK"}));
        ((EditText) shadowOf(shown()).getView()).setText("Khabib");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, (int) prompt.get(5, TimeUnit.SECONDS));
        assertEquals("Khabib", activity.GetTextPrompt());
    }

    @Test
    public void pausingTheGameDismissesTheDialogWithNoAnswer() throws Exception {
        Future<Integer> message = ask(() -> activity.ShowMessage("Rematch?", new String[] {"Yes", "No"}));
        controller.pause();
        assertFalse(shown().isShowing());
        // Pausing dismisses the dialog, and the waiting call returns -1 as the no-answer result.
        assertEquals(-1, (int) message.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void messageBoxButtonsCallBackOrEndTheGame() {
        List<Integer> handled = new ArrayList<>();
        new MessageBox(activity, "Update", "A new version is out", "Update", "Quit", 7, handled::add);
        // Advances the clock 20 ms instead of a plain idle, so work posted with a short delay,
        // such as showing this box, runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button passes the id 7 given to the constructor to the callback.
        assertEquals(List.of(7), handled);

        // The same box's negative button then finishes the activity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmingExitEndsTheGame() {
        // Called by reflection and shown after the looper runs; the negative button leaves the
        // game running.
        ReflectionHelpers.callInstanceMethod(activity, "ShowConfirmExitDialog");
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        ReflectionHelpers.callInstanceMethod(activity, "ShowConfirmExitDialog");
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
