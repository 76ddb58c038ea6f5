/*
 * Silences the recognizer's start beep by changing the device's audio streams, and reads or sets
 * the volume of whichever stream the current mode uses. The mode is chosen from package info in
 * setGoogleAppInfo: either the voice call stream is soloed or the music stream is muted. All state
 * is static, and the AudioManager is stored only in onCreate. The service must therefore be
 * created before muteBeep is called, and the query methods return 0 or false until then. muteBeep
 * keeps a flag, so repeated mute or unmute calls change the stream only once.
 */
package com.belvelor.control.speech.continuous;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class BeepHandlerService extends Service{

	/**
	 * Set in onCreate and shared by every static method below.
	 */
	protected static AudioManager mAudioManager;
	
	/**
	 * True while a muteBeep(true) is in effect, in either mode, not only the solo mode.
	 */
	private static volatile boolean mIsStreamSolo= false; 
	
	enum SSR_NO_BEEP_MODE{
		SSR_NBM_STREAM_SOLO,
		SSR_NBM_STREAM_MUSIC
	}
	
	/**
	 * Starts as solo mode. setGoogleAppInfo can switch it to music mode, and no shown code
	 * switches it back.
	 */
	private static SSR_NO_BEEP_MODE mNoBeepMode = SSR_NO_BEEP_MODE.SSR_NBM_STREAM_SOLO;
	 
	/**
	 * A null PackageInfo leaves the mode unchanged. Either test in the condition below is enough
	 * to select music mode.
	 */
	public static void setGoogleAppInfo(PackageInfo pInfo)
	{
		if (pInfo != null)
		{
			Log.d("TalkActivity","Application com.google.android.googlequicksearchbox was found in version: " + pInfo.versionName + " " + pInfo.versionCode);
			
			// From version 4.3 on, the beep is muted on the music stream instead of soloing the voice call stream
			if (pInfo.versionName.startsWith("4.3") || pInfo.versionCode >= 300403395)
			{
				mNoBeepMode = SSR_NO_BEEP_MODE.SSR_NBM_STREAM_MUSIC;
			}
		}
	}
	
    @Override  
    public void onCreate()   
    {  
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
	
	@Override
	public IBinder onBind(Intent arg0) {
		
		// Returning null means the service cannot be bound; only its onCreate and the static
		// methods are used.
		return null;
	}
	
	/**
	 * Precondition: onCreate has run, so mAudioManager is set.
	 */
	public static void muteBeep(boolean isMute)
	{
		if (isMute)
		{
			// A repeated mute is ignored, so each applied mute is matched by exactly one unmute.
			if (!mIsStreamSolo)
			{
				switch(mNoBeepMode)
				{
					case SSR_NBM_STREAM_SOLO:
					{
						mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
						break;
					}
					case SSR_NBM_STREAM_MUSIC:
					{
						mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
						break;
					}
				}
				
				mIsStreamSolo = true;
			}
		}
		else
		{
			// An unmute without a prior mute does nothing.
			if (mIsStreamSolo)
			{
				switch(mNoBeepMode)
				{
					case SSR_NBM_STREAM_SOLO:
					{
						mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
						break;
					}
					case SSR_NBM_STREAM_MUSIC:
					{
						mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
						break;
					}
				}
				
				mIsStreamSolo = false;
			}
		}
	}

	public static boolean isBeepMuted()
	{
		// Before onCreate there is no manager to ask, so the beep is reported as not muted.
		if (mAudioManager == null) return false;
		
		switch(mNoBeepMode)
		{
			case SSR_NBM_STREAM_SOLO:
				// soloing leaves the voice call stream unmuted, so what muteBeep(true) did is asked
				if (mIsStreamSolo) return true;
				try
				{
					// isStreamMute is looked up by reflection
					Method mIsStreamMute = AudioManager.class.getMethod("isStreamMute", Integer.TYPE);
					return (Boolean) mIsStreamMute.invoke(mAudioManager, AudioManager.STREAM_VOICE_CALL);
				}
				catch( Throwable t )
				{
					// A failed lookup or call is printed, and control falls through to ask the
					// music stream instead.
					System.out.println( t );
				}
				
				// on failure, fall back to the music stream
				
			case SSR_NBM_STREAM_MUSIC:
				try
				{
					// isStreamMute is looked up by reflection
					Method mIsStreamMute = AudioManager.class.getMethod("isStreamMute", Integer.TYPE);
					return (Boolean) mIsStreamMute.invoke(mAudioManager, AudioManager.STREAM_MUSIC);
				}
				catch( Throwable t )
				{
					System.out.println( t );
				}
				
				break;
		}
		
		// Reached only when the reflective check of the music stream failed.
		return false;
	}
	
	public static boolean isVolumeLow()
	{
		// Low means below one fifth of the maximum, using integer division. A maximum of 15 gives
		// 3, so volumes 0 to 2 are low; any maximum below 5 gives 0, so nothing is low.
		boolean result = false;
		
		if (mAudioManager != null)
		{
			switch(mNoBeepMode)
			{
				case SSR_NBM_STREAM_SOLO:
				{
					int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
					
					if (mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < (maxVolume / 5))
					{
						result = true;
					}
					
					break;
				}
				case SSR_NBM_STREAM_MUSIC:
				{
					int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					
					if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < (maxVolume / 5))
					{
						result = true;
					}
					
					break;
				}
			}
		}
		
		return result;
	}
	
	public static int getVolume()
	{
		// Stays 0 when onCreate has not yet run.
		int result = 0;
		
		if (mAudioManager != null)
		{
			switch(mNoBeepMode)
			{
				case SSR_NBM_STREAM_SOLO:
				{
					result = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					
					break;
				}
				case SSR_NBM_STREAM_MUSIC:
				{
					result = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					
					break;
				}
			}
		}
		
		return result;
	}
	
	public static int getMaxVolume()
	{
		int result = 0;
		
		if (mAudioManager != null)
		{
			switch(mNoBeepMode)
			{
				case SSR_NBM_STREAM_SOLO:
				{
					result = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
					
					break;
				}
				case SSR_NBM_STREAM_MUSIC:
				{
					result = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					
					break;
				}
			}
		}
		
		return result;
	}

	public static void setVolume(int volume)
	{
		if (mAudioManager != null)
		{
			switch(mNoBeepMode)
			{
				case SSR_NBM_STREAM_SOLO:
				{
					// Flags 0 ask for no volume panel and no feedback sound.
					mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
					
					break;
				}
				case SSR_NBM_STREAM_MUSIC:
				{
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
					
					break;
				}
			}
		}
	}
	
}
