/*
 * Checks the attribution helper after the game activity is set up, comparing the ordered messages
 * logged under the Singular tag. A global property is attached to later user and revenue messages,
 * and setting an existing key without overwrite returns false. An event sent while tracking is
 * stopped never appears.
 */
package com.ea.fuel.useracquisition;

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

/** Attribution events for the engine go to Singular, set up on the running game, until tracking stops. */
@RunWith(RobolectricTestRunner.class)
public class UserAcquisitionTest {

    @Test
    public void eventsRevenueAndUserAreSentWhileTrackingRuns() {
        EmulatedDevice.useArm64Cpu();
        Robolectric.buildActivity(UFCMainActivity.class).setup();

        Utility.initialize("api-key", "api-secret");
        assertTrue(Utility.setGlobalProperty("tier", "gold", false));
        // The last argument is false, so the existing gold value is kept and the call reports
        // failure; later messages still carry tier=gold.
        assertFalse(Utility.setGlobalProperty("tier", "silver", false));
        Utility.setCustomUserId("fighter-7");
        Utility.sendCustomRevenueEvent("coins_500", "USD", 2.5f);
        Utility.unsetGlobalProperty("tier");
        // Passing false is expected to produce two messages, the opt-in line and the under-13
        // line, as the expected list shows.
        Utility.trackingOptIn(false);
        Utility.stopTracking();
        assertTrue(Utility.isTrackingStopped());
        // Dropped while tracking is stopped; fight_won after resume is logged with no property map
        // because tier was unset.
        Utility.sendEvent("fight_lost");
        Utility.resumeTracking();
        assertFalse(Utility.isTrackingStopped());
        Utility.sendEvent("fight_won");

        assertEquals(List.of("init api-key for com.ea.gp.easportsufc2", "custom user id fighter-7 {tier=gold}",
                "revenue __iap__ 2.5 USD coins_500 x1 at 2.5 {tier=gold}", "tracking opt-in", "tracking under 13",
                "event fight_won"),
                ShadowLog.getLogsForTag("Singular").stream().map(item -> item.msg).collect(Collectors.toList()));
    }
}
