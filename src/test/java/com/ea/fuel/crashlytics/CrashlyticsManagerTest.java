package com.ea.fuel.crashlytics;

import static org.junit.Assert.*;

import com.ea.gp.easportsufc2.UFCMainActivity;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** F1: once the game has set Crashlytics up, what the engine reports lands in Crashlytics and Analytics. */
@RunWith(RobolectricTestRunner.class)
public class CrashlyticsManagerTest {

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void keysUserLogScreensAndEventsAreReported() {
        EmulatedDevice.useArm64Cpu();
        UFCMainActivity game = Robolectric.buildActivity(UFCMainActivity.class).setup().get();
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

        assertEquals(List.of("key arena=octagon", "key purse=1.25", "key stamina=0.5", "key round=3",
                "key title_fight=true", "user id fighter-7", "log round started"), logs("FirebaseCrashlytics"));
        assertEquals(List.of("screen FightScreen (Fight)", "event knockout"), logs("FirebaseAnalytics"));
        assertFalse(CrashlyticsManager.didCrashDuringPreviousExecution());
    }
}
