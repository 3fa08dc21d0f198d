/*
 * Shadows replace GameActivity's nativeHandleLaunchURL and PushnoteComponent's
 * nativePushnoteReceived with recorders that append to the shared static engine list. A
 * LocalBroadcastManager receiver collects what is sent on two nimble actions. The test launches
 * the game cold from a push-note intent, then hands the running activity a note and a link through
 * newIntent. It checks the order of engine calls, the activity's current intent and the broadcasts
 * once the main looper has run.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ea.ironmonkey.GameActivity;
import com.ea.ironmonkey.components.PushnoteComponent;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Launch URLs and notifications reach the engine and nimble. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LaunchUrlTest.EngineLaunchUrls.class, LaunchUrlTest.EngineNotes.class})
public class LaunchUrlTest {

    // Shared by both shadows and static, so it holds calls from every activity; the test clears it
    // between phases.
    static final List<String> engine = new ArrayList<>();

    /** The engine's side of the launch URL. */
    @Implements(GameActivity.class)
    public static class EngineLaunchUrls extends ShadowActivity {
        @Implementation
        protected void nativeHandleLaunchURL(String url) {
            // A null URL is recorded as "launch null", which the assertions rely on.
            engine.add("launch " + url);
        }
    }

    /** The engine's side of a note's launch URL. */
    @Implements(PushnoteComponent.class)
    public static class EngineNotes {
        @Implementation
        protected void nativePushnoteReceived(String url) {
            engine.add("push " + url);
        }
    }

    @Test
    public void notesAndLinksReachTheEngineAndTheNotificationIsPassedToNimble() {
        EmulatedDevice.useArm64Cpu();
        // Filled on the main looper when LocalBroadcastManager delivers, so it is read only after
        // idling.
        List<Intent> nimble = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                nimble.add(intent);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // The same receiver is registered for both actions, so each broadcast lands in nimble in
        // delivery order.
        broadcasts.registerReceiver(receiver, new IntentFilter("nimble.notification.localNotificationReceived"));
        broadcasts.registerReceiver(receiver, new IntentFilter("nimble.notification.tracking2.logEvent"));

        // The player taps a push note while the game is not running.
        Intent pushNote = new Intent(Intent.ACTION_MAIN).putExtra(PushnoteComponent.LAUNCH_URL, "game://inbox")
                .putExtra(PushnoteComponent.PUSH_NOTIFICATION, "true");
        // The main intent carries no data, and its launch record reads null; the note's URL goes
        // to the push side instead.
        ActivityController<UFCMainActivity> game = Robolectric.buildActivity(UFCMainActivity.class, pushNote).setup();
        assertEquals(List.of("launch null", "push game://inbox"), engine);

        // While it runs, a local notification (nimble marks it "PushNotification") is tapped, then a link.
        engine.clear();
        // The running game records the note before the launch URL. The pushId extra comes back as
        // msg_id in the click broadcast.
        game.newIntent(new Intent().putExtra(PushnoteComponent.LAUNCH_URL, "game://daily")
                .putExtra(PushnoteComponent.PUSH_NOTIFICATION, "true").putExtra("pushId", "daily-1"));
        // A VIEW intent whose data is the link; it is recorded as a launch and also becomes the
        // activity's intent, as checked next.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://fight/7")));
        assertEquals(List.of("push game://daily", "launch null", "launch game://fight/7"), engine);
        assertEquals(Uri.parse("game://fight/7"), game.get().getIntent().getData());

        // Local broadcasts are delivered from a main-looper handler, so the looper is idled before
        // counting. The first broadcast carries the note's launch URL, and the second is a click
        // log event for msg_id daily-1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, nimble.size());
        assertEquals("game://daily", nimble.get(0).getStringExtra(PushnoteComponent.LAUNCH_URL));
        Intent click = nimble.get(1);
        assertEquals("nimble.notification.tracking2.logEvent", click.getAction());
        assertEquals("daily-1", click.getStringExtra("msg_id"));
        assertEquals("click", click.getStringExtra("status"));
    }
}
