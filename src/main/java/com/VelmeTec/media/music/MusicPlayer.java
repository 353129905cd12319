/*
 * Plays music assets on eight numbered channels, each with its own MediaPlayer kept in players[].
 * play either restarts an asset the channel has already prepared, or reloads the channel and
 * prepares it asynchronously; the wrapper listener sets prepared[ch] when the engine reports
 * readiness. stop and setPaused act only on prepared channels. init must run before any other
 * call, and again after release, since release drops players[].
 */
package com.VelmeTec.media.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.VelmeTec.FeatureFlags;
import com.VelmeTec.GameSurfaceView;

/**
 * One MediaPlayer per sound channel, streaming the music assets ("o07", ...). play first loads
 * and prepares the asset; the engine's onPrepared marks the channel for a replay, and the second
 * play on the prepared asset starts it. The listeners receive the players of players[].
 */
public final class MusicPlayer
{
	public static MediaPlayer[] players;
	private static String[] loaded;
	private static boolean[] prepared;
	private static boolean[] looping;
	private static MediaPlayer.OnCompletionListener completionListener;
	private static MediaPlayer.OnPreparedListener preparedListener;
	private static MediaPlayer.OnErrorListener errorListener;

	public static void init()
	{
		players = new MediaPlayer[8];
		loaded = new String[8];
		prepared = new boolean[8];
		looping = new boolean[8];
	}

	/**
	 * The listeners apply to the players that play creates after init.
	 */
	public static void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
	{
		completionListener = listener;
	}

	public static void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
	{
		preparedListener = listener;
	}

	public static void setOnErrorListener(MediaPlayer.OnErrorListener listener)
	{
		errorListener = listener;
	}

	public static void play(int ch, String assetName)
	{
		MediaPlayer player = players[ch];
		try
		{
			// Restart path: same asset name and still prepared, so nothing is reloaded; looping is
			// applied again because setLooping may have changed it while the channel was idle.
			if (player != null && prepared[ch] && assetName.equals(loaded[ch]))
			{
				player.setLooping(looping[ch]);
				// musicVolume is a percentage, so 50 gives 0.5f on both sides.
				player.setVolume(FeatureFlags.musicVolume / 100f, FeatureFlags.musicVolume / 100f);
				player.start();
				return;
			}
			if (player == null)
			{
				player = players[ch] = new MediaPlayer();
				player.setOnCompletionListener(completionListener);
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp)
					{
						markPrepared(mp);
						// preparedListener is read when the callback fires, so the latest one set
						// reaches players that already exist.
						if (preparedListener != null)
							preparedListener.onPrepared(mp);
					}
				});
				player.setOnErrorListener(errorListener);
			}
			else
				player.reset();
			// Cleared before the asynchronous prepare, so a play in the meantime reloads instead
			// of starting an unprepared player.
			prepared[ch] = false;
			loaded[ch] = assetName;
			AssetFileDescriptor afd = GameSurfaceView.activity.getAssets().openFd(assetName);
			try
			{
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally
			{
				afd.close();
			}
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// Asset missing or not playable: the channel stays silent.
			loaded[ch] = null;
			if (player != null)
				player.reset();
		}
	}

	private static synchronized void markPrepared(MediaPlayer mp)
	{
		// Matches by identity and does nothing once release has set players to null.
		for (int ch = 0; players != null && ch < players.length; ch++)
			if (players[ch] == mp)
				prepared[ch] = true;
	}

	public static void stop(int ch)
	{
		MediaPlayer player = players[ch];
		if (player != null && prepared[ch])
		{
			player.stop();
			// A stopped MediaPlayer must be prepared again, so clearing the flag makes the next
			// play reload the asset.
			prepared[ch] = false;
		}
	}

	public static void setLooping(int ch, boolean loop)
	{
		looping[ch] = loop;
		if (players[ch] != null)
			players[ch].setLooping(loop);
	}

	public static void setPaused(int ch, boolean paused)
	{
		MediaPlayer player = players[ch];
		if (player == null || !prepared[ch])
			return;
		// The isPlaying checks keep pause and start from being called when the player is already
		// in that state.
		if (paused && player.isPlaying())
			player.pause();
		else if (!paused && !player.isPlaying())
			player.start();
	}

	public static void release()
	{
		for (int ch = 0; players != null && ch < players.length; ch++)
		{
			if (players[ch] != null)
				players[ch].release();
			players[ch] = null;
		}
		players = null;
	}
}
