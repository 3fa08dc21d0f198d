/*
 * Checks that the crash-reporting manager, once built on a Robolectric-set-up game activity,
 * forwards each key, the user id, log lines, screens and events, and compares the messages
 * captured under the Crashlytics and Analytics log tags in order. It then sends an exception
 * through the default uncaught-exception handler. Next it clears both static singletons to act out
 * a restart. It expects the queued crash report to be found, then consumed once the manager is
 * created again and the main looper runs, which also sets the previous-crash flag.
 */
package com.ea.fuel.crashlytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.gp.easportsufc2.UFCMainActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** Once the game has set Crashlytics up, what the engine reports lands in Crashlytics and Analytics. */
@RunWith(RobolectricTestRunner.class)
public class CrashlyticsManagerTest {

    /**
     * Returns only the message text of each entry logged under the tag, in logging order, so whole
     * lists can be compared with assertEquals.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** A new process of the game: Crashlytics and the manager start again from what the device keeps. */
    private static void newProcess() throws Exception {
        // Nulls the two static singleton fields through reflection so the next getInstance calls
        // build fresh objects; state kept on the device is untouched because only these fields are
        // reset.
        for (Field instance : List.of(FirebaseCrashlytics.class.getDeclaredField("sInstance"),
                CrashlyticsManager.class.getDeclaredField("mInstance"))) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void keysUserLogScreensEventsAndCrashesAreReported() throws Exception {
        EmulatedDevice.startContentProviders();
        EmulatedDevice.useArm64Cpu();
        UFCMainActivity game = Robolectric.buildActivity(UFCMainActivity.class).setup().get();
        // The second call passes null yet must return the same object, so the manager has to exist
        // already once the activity is set up.
        assertSame(CrashlyticsManager.getInstance(game), CrashlyticsManager.getInstance(null));

        CrashlyticsManager.setString("arena", "octagon");
        CrashlyticsManager.setDouble("purse", 1.25);
        CrashlyticsManager.setFloat("stamina", 0.5f);
        CrashlyticsManager.setInt("round", 3);
        CrashlyticsManager.setBool("title_fight", true);
        CrashlyticsManager.setUserId("fighter-7");
        CrashlyticsManager.logCrashlyticsMessage("round started");
        CrashlyticsManager.setScreenName("FightScreen", "Fight");
        CrashlyticsManager.logEvent("knockout");

        // Keys appear in the order they were set, with the double and float printed as 1.25 and
        // 0.5 and the int and boolean as plain text.
        assertEquals(List.of("key arena=octagon", "key purse=1.25", "key stamina=0.5", "key round=3",
                "key title_fight=true", "user id fighter-7", "log round started"), logs("FirebaseCrashlytics"));
        assertEquals(List.of("screen FightScreen (Fight)", "event knockout"), logs("FirebaseAnalytics"));
        assertFalse(CrashlyticsManager.didCrashDuringPreviousExecution());

        // Calls the handler directly rather than letting a thread die, so the test keeps running
        // while the crash is recorded.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("knocked out"));
        newProcess();
        // Before the manager is rebuilt, the crash is still queued as an unsent report.
        assertTrue(FirebaseCrashlytics.getInstance().checkForUnsentReports().getResult());
        CrashlyticsManager.getInstance(game);
        // Idling lets main-thread work posted during getInstance finish before the previous-crash
        // flag and the report queue are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CrashlyticsManager.didCrashDuringPreviousExecution());
        assertFalse(FirebaseCrashlytics.getInstance().checkForUnsentReports().getResult());
    }
}
