/*
 * Plays numbered sound effects through one SoundPool, loading each raw resource on first use.
 * Three tables indexed by sound number hold the pool's sound id, the id of the last stream started
 * and whether that stream loops. On newer platforms loading is asynchronous, so play only records
 * the loop flag and the load listener starts the sound through playLoaded. stop ends one stream,
 * stopAll also unloads every sound, and release drops the pool. init must run before any other
 * call.
 */
package com.VelmeTec.sound;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.VelmeTec.FeatureFlags;
import com.VelmeTec.GameSurfaceView;
import com.facebook.android.R;

public final class SoundPoolPlayer
{
	private static SoundPool soundPool;
	private static AudioManager audioManager;
	private static AssetManager assets;
	/**
	 * Loaded sound IDs, by sound number
	 */
	static int[] soundIds;
	static int[] streamIds;
	static boolean[] loopFlags;

	public static void init()
	{
		// At most six streams play at once, on the music stream. Sound numbers must be 0 to 53 to
		// fit the tables.
		soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		soundIds = new int[54];
		streamIds = new int[soundIds.length];
		loopFlags = new boolean[soundIds.length];
		if (Build.VERSION.SDK_INT >= 8)
		{
			soundPool.setOnLoadCompleteListener(
				new SoundPool.OnLoadCompleteListener()
				{
					@Override
					public void onLoadComplete(SoundPool pool, int soundId, int loadStatus)
					{
						if (loadStatus == 0)
						{
							playLoaded(soundId);
						}
						else
							for (int i = 0, l = soundIds.length; i < l; i++)
								if (soundIds[i] == soundId)
								{
									// A failed load clears the slot, so the next play of that
									// sound tries to load it again.
									soundIds[i] = 0;
									loopFlags[i] = false;
									break;
								}
					}
				});
		}
		audioManager = (AudioManager)GameSurfaceView.activity.getSystemService(Context.AUDIO_SERVICE);
		assets = GameSurfaceView.activity.getAssets();
	}

	public static void play(int soundNo, boolean looping)
	{
		if (soundIds[soundNo] > 0)
		{
			// A sound that is already playing is stopped first, so replaying it restarts it
			// instead of layering a second stream.
			if (streamIds[soundNo] > 0)
			{
				soundPool.stop(streamIds[soundNo]);
				streamIds[soundNo] = 0;
				loopFlags[soundNo] = false;
			}
			loopFlags[soundNo] = looping;
			playLoaded(soundIds[soundNo]);
		}
		else
		{
			// Raw sound resources have consecutive IDs
			int soundId = soundPool.load(GameSurfaceView.activity, R.raw.s00 + soundNo, 1);
			if (soundId > 0)
			{
				soundIds[soundNo] = soundId;
				loopFlags[soundNo] = looping;
				// Without a load listener, play right away
				if (Build.VERSION.SDK_INT < 8)
					playLoaded(soundId);
			}
		}
	}

	private static void playLoaded(int soundId)
	{
		int index = -1;
		boolean looping = false;
		for (int i = 0, l = soundIds.length; i < l; i++)
			if (soundIds[i] == soundId)
			{
				index = i;
				looping = loopFlags[i];
				break;
			}
		// The id can be missing if stopAll unloaded it or a failed load cleared it before this
		// call.
		if (index == -1)
			return;
		// Volume is a percentage scaled to 0-1 on both sides, e.g. 75 gives 0.75. A loop count of
		// -1 repeats until stopped and 0 plays once. A zero stream id means playback failed, and
		// the stored entry is left unchanged.
		int streamId = soundPool.play(soundId, FeatureFlags.sfxVolume / 100f, FeatureFlags.sfxVolume / 100f, 1, looping ? -1 : 0, 1f);
		if (streamId != 0)
			streamIds[index] = streamId;
	}

	public static void stop(int soundNo)
	{
		if (streamIds[soundNo] > 0)
		{
			soundPool.stop(streamIds[soundNo]);
			streamIds[soundNo] = 0;
			loopFlags[soundNo] = false;
		}
	}

	public static void release()
	{
		if (soundPool != null)
		{
			soundPool.release();
			soundPool = null;
		}
		soundIds = null;
		streamIds = null;
		loopFlags = null;
		audioManager = null;
		assets = null;
	}

	public static void stopAll()
	{
		if (soundIds != null)
		{
			for (int i = 0, l = soundIds.length; i < l; i++)
			{
				if (streamIds[i] > 0)
				{
					soundPool.stop(streamIds[i]);
					streamIds[i] = 0;
					loopFlags[i] = false;
				}
				if (soundIds[i] > 0)
				{
					// Unloading makes the next play of this sound load the resource again.
					soundPool.unload(soundIds[i]);
					soundIds[i] = 0;
				}
			}
		}
	}

}
