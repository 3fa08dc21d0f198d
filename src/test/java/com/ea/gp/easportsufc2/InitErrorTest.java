/*
 * Builds the game without switching the emulator to an arm64 CPU and checks that the init error
 * dialog comes up instead of the game starting. The dialog's title and message come from the neon
 * support error strings. No onActivityResume line is logged, and the process survives until the
 * positive button is pressed.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** On a CPU without NEON (the emulator's default ABI) the game shows the init error and its button ends the process. */
@RunWith(RobolectricTestRunner.class)
public class InitErrorTest {

    @Test
    public void withoutNeonTheErrorDialogEndsTheProcess() {
        UFCMainActivity activity = Robolectric.buildActivity(UFCMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.neon_support_error_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.neon_support_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No lifecycle line starting with onActivityResume means the game never reached resume.
        assertTrue(ShadowLog.getLogsForTag("ApplicationLifecycle").stream().noneMatch(item -> item.msg.startsWith("onActivityResume")));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Only this press kills the process, so the check just before it is false and the one
        // after is true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
