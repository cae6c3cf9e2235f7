/*
 * Plays short notification sounds on the ring stream from one static SoundPool, keyed by Constants
 * sound identifiers. loadSounds must run first to fill soundsMap with pool sample IDs. playSound
 * then looks up the sample and can raise the ring volume to maximum after saving the old level in
 * preferences; it returns a stream ID that stopPlayingSound accepts. A later call with
 * loadPreviousVolume restores the saved level.
 */
package com.galreFen.driver.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.galreFen.driver.R;

import java.util.HashMap;

public class SoundManager {
	
	
	
	static String TAG = "SoundManager";
	
	//one can play up to 3 sounds simultaneously with current construction
	final static SoundPool soundPool = new SoundPool(3,AudioManager.STREAM_RING,0);
    /**
     * Maps Constants sound IDs to the sample IDs returned by SoundPool.load; the map is cleared
     * and refilled on every loadSounds call.
     */
    @SuppressLint("UseSparseArrays")
	final static HashMap<Integer, Integer> soundsMap = new HashMap<Integer, Integer>();
        
	/**
	 * A loop value of -1 repeats the sound until it is stopped. An unknown or unloaded ID makes
	 * soundsMap.get return null, whose unboxing throws, so the method returns -1. When
	 * useMaxVolume is set, loadPreviousVolume is ignored. If no level was saved, the restore uses
	 * half the maximum, for example 7 when the maximum is 15.
	 */
	public static int playSound(Context ctx, int soundID, boolean loop, boolean useMaxVolume, boolean loadPreviousVolume){
		try{
			AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
			int playresult = -1;
			if(useMaxVolume){
				//save prev volume settings
				ctx.getSharedPreferences("SOUNDMAN_PREFERENCES", 0).edit().putInt("volume", audioManager.getStreamVolume(AudioManager.STREAM_RING)).commit();
				Tlog.w(TAG, "Saved sound volume: " + ctx.getSharedPreferences("SOUNDMAN_PREFERENCES", 0).getInt("volume", 0));
				//set max volume
				audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);			
				playresult = soundPool.play(soundsMap.get(soundID), 1, 1, 1, loop==true?-1:0, 1f);				
			}
			else{
				if(loadPreviousVolume)
					audioManager.setStreamVolume(AudioManager.STREAM_RING, ctx.getSharedPreferences("SOUNDMAN_PREFERENCES", 0).getInt("volume", (audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)/2)), 0);
								
				playresult = soundPool.play(soundsMap.get(soundID), 1, 1, 1, loop==true?-1:0, 1f);
			}
			return playresult;
		}
		catch(Exception e){
			Tlog.e(TAG, "ERROR PLAYING SOUND:", e);
			return -1;
		}
	}
	
	public static void stopPlayingSound(int streamID) { 
   		soundPool.stop(streamID);
	}

	
	public static void loadSounds(Context context){
		try{
			// SoundPool.load works asynchronously, so a sound played right after this call may be
			// silent until its loading finishes.
			soundsMap.clear();		
			soundsMap.put(Constants.SOUND_NOTIF_KO, soundPool.load(context, R.raw.notificationko, 1));
			soundsMap.put(Constants.SOUND_BELL, soundPool.load(context, R.raw.ringback, 1));
			soundsMap.put(Constants.SOUND_NEW_SERVICEPROP, soundPool.load(context, R.raw.newserviceprop, 1));
			soundsMap.put(Constants.SOUND_CLICK, soundPool.load(context, R.raw.click, 1));
			soundsMap.put(Constants.SOUND_CHOOSE, soundPool.load(context, R.raw.choose, 1));
			soundsMap.put(Constants.SOUND_NOTIFIC_OK, soundPool.load(context, R.raw.notificationok, 1));
			soundsMap.put(Constants.SOUND_OUT_OF_SERV, soundPool.load(context, R.raw.outofservice, 1));
		}
		catch(Exception e){Tlog.e(TAG, "ERROR LOADING SOUNDS!:", e);}
	}
	
	
}
