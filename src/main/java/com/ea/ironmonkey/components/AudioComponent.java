package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.GameActivity;

/**
 * Singleton that infers whether another app is playing music from this app's audio focus state. It
 * registers itself as its own focus change listener.
 */
public class AudioComponent extends GameComponent implements AudioManager.OnAudioFocusChangeListener
{
    private static final String TAG = "osiris-android-audio";

    private static AudioComponent s_instance = null;
    /**
     * Static so that getAudioFramesPerBuffer and getAudioSampleRate can read it. It is assigned
     * only in onCreate, so those calls need onCreate to have run first.
     */
    private static AudioManager m_AudioManager = null;

    private Activity m_activity = null;

	/**
	 * True when another app is taken to be playing music. It is updated from isMusicActive, from
	 * focus request results and from focus change callbacks.
	 */
	private boolean m_UserMusicPlaying = false;
    /**
     * Only a granted abandon clears this flag. While it is set, refreshAudioFocus(true) makes no
     * further request.
     */
    private boolean m_FocusRequested = false;

    private AudioFocusRequest m_FocusRequest = null;

    public static AudioComponent GetInstance()
    {
        if( s_instance == null )
        {
            s_instance = new AudioComponent();
        }

        return s_instance;
    }

    // Prevent external creation
    private AudioComponent()
    {
    }

    @Override
    public void onCreate(Activity activity,Bundle savedInstanceState)
    {
        Log.v( TAG, "AudioComponent::onCreate" );

        m_activity = activity;
		m_AudioManager = (AudioManager) m_activity.getSystemService( Context.AUDIO_SERVICE );
        // Sampled before any focus request, so music that is already running at launch is
        // reported.
        m_UserMusicPlaying = m_AudioManager.isMusicActive();

        // Set up the Focus change listeners - These need to be setup before the first refreshAudioFocus() is called
        // BUT can only be defined AFTER the m_AudioManager has been set up.
        if( GameActivity.isAtLeastAPI( 26 ) )
        {
            // Create an attribute object for audio focus request.
            AudioAttributes attributes =
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            Log.v( TAG, "AudioComponent::attributes = " + attributes );

            // The same request object is passed to both request and abandon on API 26+, so it must
            // exist before refreshAudioFocus runs.
            m_FocusRequest = new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN )
                .setAudioAttributes( attributes )
                .setOnAudioFocusChangeListener( this )
                .build();

            Log.v( TAG, "AudioComponent::m_FocusRequest = " + m_FocusRequest );
        }

        // Must come after m_FocusRequest is built, because requestAudioFocus passes it on API 26+.
        refreshAudioFocus(true);
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
		Log.v( TAG, "AudioComponent::onWindowFocusChanged hasFocus = " + hasFocus );

        AudioComponent.GetInstance().refreshAudioFocus(hasFocus);
    }

    /**
     * With true, focus is requested at most once until it is abandoned, and only while no other
     * music is active. With false, focus is abandoned only if it was requested.
     */
    public void refreshAudioFocus(boolean takeFocus)
    {
        Log.v( TAG, "AudioComponent::refreshAudioFocus takeFocus = " + takeFocus );

        if( takeFocus )
        {
            // if we've not yet requested audio focus and there is no user play back, request it.
            if( !m_FocusRequested && !(m_UserMusicPlaying = m_AudioManager.isMusicActive()) )
            {
                Log.v( TAG, "AudioComponent::refreshAudioFocus - requesting music focus as no user music is playing" );

                // Once we request focus, the OS can notify us of user music playing.
                requestAudioFocus();
            }
        }
        else
        {
            // We have requested audio focus and are now losing it - so let it go.
            if( m_FocusRequested )
            {
                abandonAudioFocus();
            }
        }
    }

    /**
     * This can request focus as a side effect, which may stop the user's music.
     */
    public static boolean isUserMusicPlaying()
    {
        // we could always queue up as many requests as we want, and the OS will notify us as focus is gained/lost.  However
        // keep it simple for devs and always make sure focus is requested.
        GetInstance().refreshAudioFocus(true);

        Log.v( TAG, "AudioComponent::isUserMusicPlaying() = " + AudioComponent.GetInstance().m_UserMusicPlaying );

        return AudioComponent.GetInstance().m_UserMusicPlaying;
    }

    public static void stopUserMusic()
    {
        Log.v( TAG, "AudioComponent::stopUserMusic" );

        // This path calls requestAudioFocus directly, so it does not check m_FocusRequested.
        if( !AudioComponent.GetInstance().m_UserMusicPlaying )
        {
            return;
        }

        // Taking the audio focus makes the user's music stop.
        AudioComponent.GetInstance().requestAudioFocus();
    }

    /**
     * Returns -1 below API 17. The property is a decimal string.
     */
    public static int getAudioFramesPerBuffer()
    {
        int framesPerBuffer = -1;

        if( GameActivity.isAtLeastAPI(17) )
        {
            AudioComponent.GetInstance();
            framesPerBuffer = Integer.parseInt( m_AudioManager.getProperty( AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER ) );
        }

        return framesPerBuffer;
    }

    /**
     * Returns -1 below API 17. The property is a decimal string.
     */
    public static int getAudioSampleRate()
    {
        int audioSampleRate = -1;

        if( GameActivity.isAtLeastAPI(17) )
        {
            AudioComponent.GetInstance();
            audioSampleRate = Integer.parseInt( m_AudioManager.getProperty( AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE ) );
        }

        return audioSampleRate;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        Log.v( TAG, "AudioComponent::onAudioFocusChange - " + focusChange );

        // Focus codes not listed here leave m_UserMusicPlaying unchanged.
        switch(focusChange) 
        {
            // Losing the focus means user music is now playing.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                m_UserMusicPlaying = true;
                break;

            // We have the focus again, so no user music is playing.
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                m_UserMusicPlaying = false;
                break;
        }
    }

    // Gives up the audio focus once the window has lost its focus.
    private void abandonAudioFocus()
    {
        Log.v( TAG, "AudioComponent::abandonAudioFocus" );

        int result = 0;

        if( GameActivity.isAtLeastAPI( 26 ) )
        {
            // On API 26+ focus must be abandoned with the same request object that was used to
            // request it.
            result = m_AudioManager.abandonAudioFocusRequest( m_FocusRequest );
        }
        else
        {
            // On older APIs the focus request is identified by its listener.
            result = m_AudioManager.abandonAudioFocus( this );
        }

        if( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED )
        {
            Log.v( TAG, "AudioComponent::abandonAudioFocus - granted" );
            m_FocusRequested = false;
        }
        else
        {
            Log.e( TAG, "AudioComponent::abandonAudioFocus - unable to abandon music focus!" );
        }
    }

	private void requestAudioFocus() 
	{
        // Set before the result is known, so the flag stays set even when the request is refused.
        m_FocusRequested = true;

        Log.v( TAG, "AudioComponent::requestAudioFocus" );

        int result = 0;

        if( GameActivity.isAtLeastAPI( 26 ) )
        {
            result = m_AudioManager.requestAudioFocus( m_FocusRequest );
        }
        else
        {
			result = m_AudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        if ( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED )
        {
            Log.v( TAG, "AudioComponent::requestAudioFocus - granted" );
            m_UserMusicPlaying = false;
        }
        else
        {
            Log.e( TAG, "AudioComponent::requestAudioFocus - unable to get music focus!" );
            // A refused request is taken to mean another app keeps playback.
            m_UserMusicPlaying = true;
        }
	}
}
