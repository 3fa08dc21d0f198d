/*
 * Drives the ironSource video-ad code in Utility through the game activity under Robolectric. A
 * shadow records each engine callback as a string instead of calling native code. Without the Play
 * Services shadow, nothing is set up. With it, the test reads each ad network's log tag to check
 * which privacy settings are passed and that they come before init, and then checks that each ad
 * that does not fill reaches the engine as an error.
 */
package com.ea.fuel.ads.ironsource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.gp.easportsufc2.UFCMainActivity;

import emulator.EmulatedDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Video ads for the engine; no ad ever fills here, and the engine hears of each failure. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoAdsTest.Engine.class)
public class VideoAdsTest {

    /** The engine's side of the JNI callbacks. */
    @Implements(Utility.class)
    public static class Engine {
        /**
         * Static and shared by every test, so startTheGame clears it first.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void NativeOnVideoAdRequested() {
            calls.add("requested");
        }

        @Implementation
        protected static void NativeOnVideoAdLoaded() {
            calls.add("loaded");
        }

        @Implementation
        protected static void NativeOnVideoAdError(String reason) {
            calls.add("error " + reason);
        }
    }

    /**
     * Messages logged under one tag, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Before
    public void startTheGame() {
        Engine.calls.clear();
        EmulatedDevice.useArm64Cpu();
        Robolectric.buildActivity(UFCMainActivity.class).setup();
    }

    @Test
    public void withoutPlayServicesNoAdIsSetUp() {
        Utility.initializeAds("fight_reward", "rewarded_video", "player-1", false, true, false, true);
        Utility.showMovie("");
        // Runs the tasks posted to the main looper so the asserts see their effects.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Utility.getAdsAvailable());
        assertTrue(Engine.calls.isEmpty());
        assertTrue(logs("IronSource").isEmpty());
    }

    @Test
    @Config(shadows = EmulatedDevice.PlayServices.class)
    public void privacyIsSetBeforeInitAndEachAdThatDoesNotFillIsReported() {
        // Checked before the looper idles: this first call, with "ffffffff" as its first argument,
        // has logged nothing to IronSource yet.
        Utility.initializeAds("ffffffff", "rewarded_video", "player-1", false, true, false, true);
        assertTrue(logs("IronSource").isEmpty());

        // Only this second call's settings, applied once the looper idles, are read by the asserts
        // below.
        Utility.initializeAds("fight_reward", "rewarded_video", "player-1", false, false, true, true);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> ironSource = logs("IronSource");
        // The user id is the first line IronSource logs.
        assertEquals("user id player-1", ironSource.get(0));
        assertTrue(ironSource.containsAll(List.of("consent false", "meta data do_not_sell=false",
                "meta data is_child_directed=true", "meta data AdMob_TFUA=true")));
        // The privacy metadata must be set before init, which names both ad units.
        assertTrue(ironSource.indexOf("meta data AdMob_TFUA=true") < ironSource.indexOf("init YOUR_IRONSOURCE_APP_KEY [REWARDED_VIDEO, INTERSTITIAL]"));
        assertEquals(List.of("consent OPTED_OUT (1.0.0)"), logs("Vungle"));
        assertEquals(List.of("meta data {gdpr.consent=false}", "meta data {privacy.consent=false}"), logs("UnityAds"));
        // Init requests one ad, but it does not load, so ads stay unavailable.
        assertEquals(List.of("requested"), Engine.calls);
        assertFalse(Utility.getAdsAvailable());

        Utility.showMovie("");
        Utility.loadAd("fight_break", "interstitial");
        shadowOf(Looper.getMainLooper()).idle();
        Utility.onLifeCyclePause();
        Utility.onLifeCycleResume();

        // The failed show and the failed interstitial load each add a request and an error, in
        // that order, after the first request.
        assertEquals(List.of("requested", "error Rewarded video ad is not available.", "requested", "error No fill"), Engine.calls);
        // Pause and resume are passed on with the activity's name.
        assertTrue(logs("IronSource").containsAll(List.of("pause UFCMainActivity", "resume UFCMainActivity")));

        // Clears the logs so only enableTracking's lines are checked.
        ShadowLog.clear();
        Utility.enableTracking(false);
        // Turning tracking off sets do_not_sell to true.
        assertTrue(logs("IronSource").contains("meta data do_not_sell=true"));
    }
}
