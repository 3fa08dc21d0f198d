/*
 * Loading a VideoPlayer adds a VideoView and an ImageView over the surface's parent. Each test
 * finds them with overlay, fires the ShadowVideoView listeners or taps the image, and drives the
 * activity's pause and resume. Engine.calls, recorded by the Engine.Video shadow and cleared in
 * setup, must then hold the expected sequence.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ea.ironmonkey.VideoPlayer;

import emulator.EmulatedDevice;
import emulator.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

/** The engine's full-screen video plays over the game, follows the activity and can be skipped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.Video.class)
public class VideoTest {

    private ActivityController<UFCMainActivity> controller;
    private ViewGroup parent;

    @Before
    public void startGame() {
        EmulatedDevice.useArm64Cpu();
        controller = Robolectric.buildActivity(UFCMainActivity.class).setup();
        parent = (ViewGroup) controller.get().getSurfaceView().getParent();
        Engine.calls.clear();
    }

    private <T extends View> T overlay(Class<T> type) {
        // Searches from the last child backward, so the most recently added view of the type is
        // found. Returns null once the player has removed it.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * The skippable flag is set before loading, and the looper is idled so the posted work that
     * adds the overlay views has run.
     */
    private VideoPlayer load(boolean skippable) {
        VideoPlayer player = new VideoPlayer();
        player.setSkippable(skippable);
        player.beginLoad("/sdcard/intro.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void aSkippableVideoPlaysPausesResumesAndIsSkipped() {
        VideoPlayer player = load(true);
        ShadowVideoView video = shadowOf(overlay(VideoView.class));
        assertEquals("/sdcard/intro.mp4", video.getVideoPath());
        // Firing the prepared listener is what produces "videoLoaded"; the non-skippable test
        // never fires it and never sees that call.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        player.beginPlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The video follows the activity: a pause pauses it and a resume resumes it.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.RESUME, video.getCurrentVideoState());

        // Tapping the image skips a skippable video: both overlays are removed and videoFinished
        // is reported.
        tap(overlay(ImageView.class));
        assertNull(overlay(VideoView.class));
        assertNull(overlay(ImageView.class));
        assertEquals(List.of("videoLoaded", "videoFinished"), Engine.calls);
    }

    @Test
    public void aVideoThatCannotBeSkippedEndsOnItsErrorOrEnd() {
        VideoPlayer player = load(false);
        ShadowVideoView video = shadowOf(overlay(VideoView.class));
        player.beginPlay();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap does not end a video that cannot be skipped; the VideoView stays.
        tap(overlay(ImageView.class));
        assertNotNull(overlay(VideoView.class));

        video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // An error reports videoError, and the completion that follows reports videoFinished and
        // removes the video.
        video.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertNull(overlay(VideoView.class));
        assertEquals(List.of("videoError", "videoFinished"), Engine.calls);
    }
}
