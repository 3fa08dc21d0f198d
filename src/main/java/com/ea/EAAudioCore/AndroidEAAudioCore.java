/*
 * Creates one shared AudioTrack for streaming 16-bit PCM at the device's native music sample rate
 * and passes it to native code. Native code also gets the frames per tick, the channel count, the
 * sample rate and a flag for whether other music was already playing. sInit makes repeated Startup
 * calls do nothing until Shutdown runs. Only the Activity overload records the music flag, so the
 * other overloads pass -1 when it has not been set since the last shutdown.
 */
package com.ea.EAAudioCore;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AndroidEAAudioCore 
{
	public static AudioTrack sAudioTrack;
	private static boolean sInit = false;
	/**
	 * -1 means not checked, 1 means other music was active at startup, 0 means it was not.
	 */
	private static int sIsOtherMusicPlaying = -1;
	
	private native static void Init(AudioTrack audiotrack,int numframespertick, int numchannels, int samplerate, int isothermusicplaying);
	private native static void Release();
	
	public static void Startup()
	{
		Startup(2);
	}

	public static void Startup(int numchannels)
	{
		if(!sInit)
		{
			// Anything above stereo is clamped to two channels, and any value other than 1 gets
			// the stereo configuration.
			if(numchannels > 2)
			{
				numchannels = 2;
			}
	
			int samplerate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
			int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
			if(numchannels == 1)
			{
				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
			}
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			int bytesPerSample = 2;
			
			// The minimum buffer size is used both as the track's buffer and as the tick size, so
			// a stereo buffer of 7680 bytes gives 7680/(2*2) = 1920 frames per tick.
			int internalbufferinbytes = AudioTrack.getMinBufferSize(samplerate, channelConfig, audioFormat);
			
			sAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,samplerate,channelConfig, audioFormat,
					internalbufferinbytes, AudioTrack.MODE_STREAM);
					
			// Frames per tick = buffer size in bytes / bytes per frame
			Init(sAudioTrack, internalbufferinbytes/(numchannels*bytesPerSample), numchannels, samplerate, sIsOtherMusicPlaying);

			sInit = true;
		}
	}
	
	public static void Startup(Activity activity, int numchannels)
	{
		if(!sInit)
		{
			AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

			if(am.isMusicActive())
			{
				sIsOtherMusicPlaying = 1;
			}
			else
			{
				sIsOtherMusicPlaying = 0;
			}

			Startup(numchannels);
		}
	}

	public static void Shutdown()
	{
		if(sInit)
		{
			// Flush drops any queued audio before the track and the native side are released.
			sAudioTrack.flush();
			sAudioTrack.release();
			Release();
			
			sInit = false;
			sIsOtherMusicPlaying = -1;
		}
	}
}
