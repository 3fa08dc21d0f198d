/*
 * Tests the video player bridge with shadows in place of its three native callbacks, each
 * recording a string, and with emulated MediaPlayer states. Setup registers two local files with
 * very long durations so playback never ends on its own while the looper idles. The first test
 * attaches the player's surface to the main layout and sizes it, then plays and pauses one file.
 * It loads a second file after stop and completes it. The second test feeds an unopenable path, a
 * malformed file and an I/O error, and checks that each reaches the engine in order.
 */
package com.ea.fuel.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.ea.gp.easportsufc2.R;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The engine plays videos over the game's main layout, one after another. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayerAndroidTest.Engine.class, EmulatedDevice.MediaPlayerStates.class})
public class PlayerAndroidTest {

    /** The engine's side of the JNI callbacks. */
    @Implements(PlayerAndroid.class)
    public static class Engine {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void OnPreparedNativeImpl(int videoWidth, int videoHeight, int duration) {
            calls.add("prepared " + duration);
        }

        @Implementation
        protected void OnCompletionNativeImpl() {
            calls.add("completed");
        }

        @Implementation
        protected void OnErrorNativeImpl(String message) {
            calls.add("error " + message);
        }
    }

    @Before
    public void startTheGame() {
        // The list is static, so it is cleared before every test to keep the size and list
        // assertions exact.
        Engine.calls.clear();
        EmulatedDevice.useArm64Cpu();
        Robolectric.buildActivity(UFCMainActivity.class).setup();
        // Hours long: the run loop's vsync moves Robolectric's clock on by itself, fast
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/intro.mp4"), new ShadowMediaPlayer.MediaInfo(86400000, 0));
        // Each path needs media info before load; the durations given here are the numbers the
        // prepared callback later reports.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/outro.mp4"), new ShadowMediaPlayer.MediaInfo(43200000, 0));
    }

    @Test
    public void playsOverTheMainLayoutAndLoadsTheNextVideoAfterStop() {
        PlayerAndroid player = new PlayerAndroid();
        player.init();
        // Read after init, which has placed the player's surface view in the layout whose id is
        // R.id.mainlayout.
        RelativeLayout mainLayout = PlayerAndroid.mRelativeLayout;
        assertEquals(R.id.mainlayout, mainLayout.getId());
        assertSame(mainLayout, player.mSurfaceView.getParent());
        EmulatedDevice.createSurface(player.mSurfaceView);
        player.onSetFrame(0, 0, 1280, 720);
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) player.mSurfaceView.getLayoutParams();
        // onSetFrame(0, 0, 1280, 720) yields layout params of 1280 by 720, so its last two
        // arguments act as width and height.
        assertEquals(List.of(1280, 720), List.of(frame.width, frame.height));

        player.load("/sdcard/intro.mp4");
        player.play();
        // Idling lets the asynchronous prepare finish, which fires the prepared callback before
        // isPlaying is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        // Stop comes before the next load; that load's prepared callback then reports 43200000.
        player.stop();

        player.load("/sdcard/outro.mp4");
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        // Completion is fired by hand because the registered clip is twelve hours long.
        shadowOf(player.mMediaPlayer).invokeCompletionListener();
        player.destroy();

        assertEquals(List.of("prepared 86400000", "prepared 43200000", "completed"), Engine.calls);
        // After destroy the media player field is null and the main layout holds a single child.
        assertNull(player.mMediaPlayer);
        assertEquals(1, mainLayout.getChildCount());
    }

    @Test
    public void aVideoThatCannotBeOpenedOrDecodedIsReportedToTheEngine() {
        PlayerAndroid player = new PlayerAndroid();
        player.init();

        // The appbundle: path cannot be opened, so the error callback gets the path and a
        // FileNotFoundException text and no prepared call follows.
        player.load("appbundle:/movies/missing.mp4");
        // Registered just before its own load so this path has media info when load runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/broken.mp4"), new ShadowMediaPlayer.MediaInfo(1000, -1));
        player.load("/sdcard/broken.mp4");
        // The error is injected on the live media player; the engine gets both codes as constant
        // names joined by " : ".
        shadowOf(player.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        // After stop the player can load again; intro.mp4 prepares normally before the I/O error
        // arrives.
        player.stop();
        player.load("/sdcard/intro.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(player.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        // Four calls: the open failure, the malformed error, one prepared call for intro.mp4 and
        // the I/O error; broken.mp4 never reports prepared.
        assertEquals(4, Engine.calls.size());
        assertTrue(Engine.calls.get(0), Engine.calls.get(0).startsWith(
                "error Failed to open video: appbundle:/movies/missing.mp4 - Exception: java.io.FileNotFoundException"));
        assertEquals(List.of("error MEDIA_ERROR_UNKNOWN : MEDIA_ERROR_MALFORMED", "prepared 86400000",
                "error MEDIA_ERROR_UNKNOWN : MEDIA_ERROR_IO"), Engine.calls.subList(1, 4));
    }
}
