/*
 * Builds the game activity and checks that Nimble's environment, Google service, local
 * notifications and tracking are in place. A recorder registered with ApplicationLifecycle shows
 * that new intents and focus changes are passed on in order. The second half writes through
 * Persistence, syncs to disk and checks that the file starts with "NEV2", hides the plain value
 * and reads back through a separate Persistence. A file with only the header and garbage loads as
 * empty.
 */
package com.ea.nimble;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.ea.gp.easportsufc2.UFCMainActivity;
import com.ea.nimble.tracking.Tracking;
import com.ea.nimble.tracking.TrackingWrangler;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The running activity sets up Nimble, its components and their encrypted persistence. */
@RunWith(RobolectricTestRunner.class)
public class NimbleLifecycleTest {

    /** Records the activity events that ApplicationLifecycle passes on. */
    private static class Recorder implements IApplicationLifecycle.ActivityEventCallbacks {
        /**
         * Events are kept in arrival order, because the test compares them as a list.
         */
        final List<String> events = new ArrayList<>();
        @Override public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }
        @Override public void onNewIntent(Activity activity, Intent intent) { events.add("intent " + intent.getAction()); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { events.add("focus " + hasFocus); }
        /**
         * Records nothing, so back presses never appear in the events.
         */
        @Override public boolean onBackPressed() { return false; }
    }

    @Test
    public void activitySetsUpNimbleAndPassesOnItsEvents() throws Exception {
        EmulatedDevice.useArm64Cpu();
        ActivityController<UFCMainActivity> game = Robolectric.buildActivity(UFCMainActivity.class).setup();

        assertSame(game.get(), ApplicationEnvironment.getCurrentActivity());
        assertTrue(ApplicationEnvironment.isMainApplicationActive());
        assertEquals(INimbleAndroidGoogleService.State.LOGGED_OUT, NimbleAndroidGoogleServiceImpl.getComponent().getState());
        assertTrue(Base.getComponent("com.ea.nimble.base.localNotifications") instanceof NimbleLocalNotificationsImpl);
        assertTrue(Tracking.getComponent() instanceof TrackingWrangler);
        // Exactly one tracker is registered under the trackingimpl prefix.
        assertEquals(1, Base.getComponentList("com.ea.nimble.trackingimpl").length);

        Recorder recorder = new Recorder();
        // Registered after setup, so only events from this point on are recorded; the pause below
        // adds none, since the recorder has no pause callback.
        ApplicationLifecycle.getComponent().registerActivityEventCallbacks(recorder);
        game.newIntent(new Intent("open"));
        game.get().onWindowFocusChanged(true);
        game.pause();
        // Pausing the activity clears the active flag that setup had set.
        assertFalse(ApplicationEnvironment.isMainApplicationActive());
        assertEquals(List.of("intent open", "focus true"), recorder.events);

        // persistence: written encrypted, read back by a fresh reader
        Persistence persistence = PersistenceService.getPersistenceForNimbleComponent("test", Persistence.Storage.DOCUMENT);
        persistence.setValue("secret", "plain words");
        persistence.setValue("gone", true);
        // Setting a value to null removes the key, so "gone" is absent after the reload.
        persistence.setValue("gone", null);
        // Writes to disk before the file is read directly below.
        persistence.synchronize();
        // The document for component "test" is stored as nimble/test.dat under the app's files
        // directory.
        File file = new File(game.get().getFilesDir(), "nimble/test.dat");
        // ISO-8859-1 maps each byte to a single char, so the encrypted bytes survive the
        // conversion and the header can be checked as text.
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(stored.startsWith("NEV2"));
        assertFalse(stored.contains("plain words"));
        // A new Persistence loads from the file, so the value comes back through disk and not
        // through the writer's memory.
        Persistence reread = new Persistence(file);
        assertEquals("plain words", reread.getValue("secret"));
        assertFalse(reread.hasKey("gone"));
    }

    @Test
    public void unreadablePersistenceStartsEmpty() throws Exception {
        File file = File.createTempFile("nimble", ".dat");
        // The file has the header text but nothing valid after it.
        Files.write(file.toPath(), "NEV2 not a header".getBytes(StandardCharsets.ISO_8859_1));
        // Loading an unreadable file leaves the store empty instead of failing.
        assertFalse(new Persistence(file).hasKey("secret"));
    }
}
