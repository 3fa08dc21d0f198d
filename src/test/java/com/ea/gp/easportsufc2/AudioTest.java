package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.ea.ironmonkey.components.AudioComponent;

import emulator.EmulatedDevice;
import emulator.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.List;

/** The game's audio output starts with it, is suspended and resumed by the engine, and follows the user's music. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.Audio.class)
public class AudioTest {

    @Test
    public void audioFollowsTheEngineAndTheUsersMusic() {
        EmulatedDevice.useArm64Cpu();
        UFCMainActivity activity = Robolectric.buildActivity(UFCMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        assertEquals(1, Engine.calls.size());
        String init = Engine.calls.get(0);
        assertTrue(init, init.matches("audioInit \\d+ 2 48000 0"));

        // The game took the audio focus when it was created; another app taking it is the user's music.
        assertFalse(AudioComponent.isUserMusicPlaying());
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(AudioComponent.isUserMusicPlaying());
        assertEquals(48000, AudioComponent.getAudioSampleRate());
        assertTrue(AudioComponent.getAudioFramesPerBuffer() > 0);

        activity.SuspendAudio();
        activity.SuspendAudio();
        audio.setIsMusicActive(true);
        activity.ResumeAudio();
        activity.ResumeAudio();

        assertEquals(List.of(init, "audioRelease", init.replaceAll("0$", "1")), Engine.calls);
    }
}
