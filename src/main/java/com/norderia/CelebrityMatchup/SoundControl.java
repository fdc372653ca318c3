/*
 * Keeps app-wide sound state in static fields: it loads three sound effects into one SoundPool,
 * plays them at the music stream's current volume, and tracks whether sounds are on. The on/off
 * setting is read from DAL at init and written back on each toggle. Each toggle also retitles
 * every registered menu item to offer the opposite action. InitSounds must run before any Play
 * method, because those methods read the pool and audio manager it creates.
 */
package com.norderia.CelebrityMatchup;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MenuItem;
import android.widget.Toast;

import com.norderia.CelebrityMatchup.Network.DAL;

import java.util.WeakHashMap;

public class SoundControl
{
	
	//System vars for sound
	private static AudioManager mAudioManager = null;
	
	//Sound vars
	private static SoundPool mSoundPool = null;
	private static int mClickSound = 0;
	private static int mMatchSound = 0;
	private static int mNoMatchSound = 0;
	/**
	 * Starts as on until InitSounds replaces it with the stored setting.
	 */
	private static boolean mSoundsEnabled = true;
	
	//Menu vars; weak keys, so the items of activities that are gone are dropped
	private static WeakHashMap<MenuItem, Boolean> mMenuItems = new WeakHashMap<MenuItem, Boolean>();

	//Sound methods
	public static void InitSounds(Context c)
	{
		mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
	    // With one stream, only one effect sounds at a time, and all effects play on the music
	    // stream.
	    mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		mClickSound = mSoundPool.load(c, R.raw.click, 1);
		mMatchSound = mSoundPool.load(c, R.raw.match, 1);
		mNoMatchSound = mSoundPool.load(c, R.raw.no_match, 1);
		mSoundsEnabled = DAL.soundsEnabled();
	}
	
	//Menu methods
	public static void RegisterSoundMenuItem(Context c, MenuItem item)
	{
		if (mSoundsEnabled)
		{
			item.setTitle(c.getResources().getText(R.string.disable_sounds));
			item.setIcon(c.getResources().getDrawable(R.drawable.menu_disable_sounds));
		}
		else
		{
			item.setTitle(c.getResources().getText(R.string.enable_sounds));
			item.setIcon(c.getResources().getDrawable(R.drawable.menu_enable_sounds));
		}
		
		// Only the key matters; the Boolean value is never read, so the map acts as a weak set.
		mMenuItems.put(item, true);
	}
	
	//Properties
	public static boolean SoundsEnabled()
	{
		return mSoundsEnabled;
	}
	
	//Toggle sounds
	public static void ToggleSounds(Context c)
	{
		if (mSoundsEnabled)
		{
			mSoundsEnabled = false;
			DAL.disableSounds();
			// Every item still held, from any activity, switches to offer "enable" to match the
			// new state.
			for (MenuItem item : mMenuItems.keySet())
			{
				item.setTitle(c.getResources().getText(R.string.enable_sounds));
				item.setIcon(c.getResources().getDrawable(R.drawable.menu_enable_sounds));				
			}
			
			Toast.makeText(c, "Sounds Disabled", Toast.LENGTH_SHORT).show();
		}
		else
		{
			mSoundsEnabled = true;
			DAL.enableSounds();
			for (MenuItem item : mMenuItems.keySet())
			{
				item.setTitle(c.getResources().getText(R.string.disable_sounds));
				item.setIcon(c.getResources().getDrawable(R.drawable.menu_disable_sounds));
			}
			
			Toast.makeText(c, "Sounds Enabled", Toast.LENGTH_SHORT).show();
		}
	}
	
	//Play sounds at the music stream's volume, as a fraction of its maximum
	private static float StreamVolume()
	{
		// The float cast comes before the division, so a volume of 9 out of 15 gives 0.6 instead
		// of integer 0. The result is used for both the left and right channels.
		return (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public static void PlayClick()
	{
		if (mSoundsEnabled)
		{
			float volume = StreamVolume();
			mSoundPool.play(mClickSound, volume, volume, 1, 0, 1.0f);
		}
	}
	public static void PlayMatch()
	{
		if (mSoundsEnabled)
		{
			float volume = StreamVolume();
			mSoundPool.play(mMatchSound, volume, volume, 1, 0, 1.0f);
		}
	}
	public static void PlayNoMatch()
	{
		if (mSoundsEnabled)
		{
			float volume = StreamVolume();
			mSoundPool.play(mNoMatchSound, volume, volume, 1, 0, 1.0f);
		}
	}
	
}
