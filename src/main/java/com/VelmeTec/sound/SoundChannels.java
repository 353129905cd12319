package com.VelmeTec.sound;

import android.media.MediaPlayer;

import com.VelmeTec.FeatureFlags;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.media.music.MusicPlayer;

/**
 * Channel 0 is reserved for music (type bit 2), channel 1 for types with both 0x40 and 1, and
 * channels 2 and up are shared round robin.
 */
public final class SoundChannels
{
	private static StringBuffer nameBuffer;
	// Per channel: sound number in bits 0-7, channel index in bits 8-15, channel flags from bit 16; 0xFFFF marks a free channel
	protected static int[] channels;
	/**
	 * Pending mute requests, consumed by applyFlags: 0x4000 mute sound, 0x2000 unmute sound,
	 * 0x1000 mute music, 0x800 unmute music.
	 */
	protected static int flags;
	// Mute state of music (MediaPlayer) channels
	private static boolean musicMuted;
	// Mute state of sound (SoundPool) channels
	private static boolean sfxMuted;
	private static int searchCursor;

	/**
	 * Reserves a channel for soundNo and returns its index. Returns -1 when the medium is muted,
	 * soundNo is negative, the type has neither bit 1 nor bit 2, no channel is free, or a repeat
	 * is refused. Only the low 8 bits of soundNo are stored.
	 */
	public static int allocate(int soundNo, int typeFlags)
	{
		int channel = 0;
		if (((typeFlags & 1) != 0) && isMuted(1))
			channel = -1;
		else if (((typeFlags & 2) != 0) && isMuted(2))
			channel = -1;
		else
		{
			// Bit 0x80 (started) can never be passed in, so a new entry is always picked up and
			// started by applyFlags.
			int type = typeFlags & 0x7F;
			if ((soundNo >= 0) && ((type & 3) != 0))
			{
				if ((type & 2) != 0)
				{
					// Playing on channel 0, already used?
					int playSound = channels[0] & 0xFF;
					// A free slot (0xFFFF) decodes to flags 0, so it never counts as in use.
					int playFlags = (channels[0] >> 16) & 0xFFFF;
					if ((playFlags & 3) != 0)
					{
						// Is it the same sound?
						if (playSound == soundNo)
							// Yes, don't play it again
							return -1;
					}
				}
				else if ((type & 0x41) != 0x41)
				{
					// Find what channel to play on (use one that's free or finished)
					channel = -1;
					// Use a round-robin approach over the channels from 2 on
					int count = channels.length - 2;
					// With 8 channels count is 6. The first search after init (cursor -1) checks
					// channel 2 first.
					int cursor = searchCursor;
					for (int i = 0; i < count; i++)
					{
						cursor = (cursor + 1) % count;
						// Slot free?
						if ((channels[cursor + 2] == 0xFFFF) || ((((channels[cursor + 2] >> 16) & 0xFFFF) & 4) != 0))
						{
							channel = cursor + 2;
							break;
						}
					}
					if (channel < 0)
						return -1;
					// Ensure that it is not already playing in another channel
					for (int i = 2; i < channels.length; i++)
					{
						if (channels[i] == 0xFFFF)
							continue;
						int playSound = channels[i] & 0xFF;
						int playFlags = (channels[i] >> 16) & 0xFFFF;
						// A sound-type request is refused while the same sound number is on a
						// sound channel that has not started yet or carries flag 0x10.
						if ((playSound == soundNo) && ((type & 1) != 0) && ((playFlags & 1) != 0) && (((playFlags & 0x80) == 0) || ((playFlags & 0x10) != 0)))
							return -1;
					}
					// The next search begins just after the channel taken here.
					searchCursor = channel - 2;
				}
				else
				{
					// Playing on channel 1, already used?
					int playSound = channels[1] & 0xFF;
					int playFlags = (channels[1] >> 16) & 0xFFFF;
					if ((playFlags & 3) != 0)
					{
						// Is it the same sound?
						if (playSound == soundNo)
							// Yes, don't play it again
							return -1;
					}
					channel = 1;
				}
				// Sound 5 of type 1 on channel 3 is stored as 0x10305.
				channels[channel] = (soundNo & 0xFF);
				channels[channel] |= ((type & 0x1FF) << 16);
				channels[channel] |= (channel & 0xFF) << 8;
			}
			else
				channel = -1;
		}
		return channel;
	}

	/**
	 * Accepts only event codes 1, 4 and 5. Code 1 marks the channel completed (0x100), and code 4
	 * sets 0x400. All three clear started (0x80), so applyFlags either frees a completed channel
	 * or plays the others again. Returns the sound number only when a music channel completes.
	 */
	public static int updateChannel(MediaPlayer player, int what)
	{
		if ((what != 1) && (what != 4) && (what != 5))
			return -1;

		int updateChannel = -1;
		for (int i = 0; i < channels.length; i++)
		{
			if (channels[i] == 0xFFFF)
				continue;
			// Music players are indexed by channel number.
			MediaPlayer channelPlayer = MusicPlayer.players[i];
			if (player == channelPlayer)
			{
				updateChannel = i;
				break;
			}
		}
		if (updateChannel == -1)
			return -1;
		
		int flags2 = (channels[updateChannel] >> 16) & 0xFFFF;
		// Update the sound's state(s)
		if (what == 1)
			flags2 |= 0x100;
		else if (what == 4)
			flags2 |= 0x400;
		flags2 &= ~0x80;
		int soundNo = channels[updateChannel] & 0xFF;
		channels[updateChannel] = (soundNo & 0xFF);
		channels[updateChannel] |= ((flags2 & 0xFFFF) << 16);
		channels[updateChannel] |= (updateChannel & 0xFF) << 8;

		return (((flags2 & 2) != 0) && (what == 1)) ? soundNo : -1;
	}

	/**
	 * GameSurfaceView.engine must implement the three MediaPlayer listener interfaces, or these
	 * casts throw. Both media start muted until setMuted(..., false) is applied.
	 */
	public static void init()
	{
		channels = new int[8];
		flags = 0;
		for (int i = 0; i < channels.length; i++)
			channels[i] = 0xFFFF;
		musicMuted = true;
		sfxMuted = true;
		// A volume given in features.txt unmutes its medium; a missing or zero volume keeps it muted.
		setMuted(2, FeatureFlags.musicVolume <= 0);
		setMuted(1, FeatureFlags.sfxVolume <= 0);
		// The capacity fits "o" plus two digits; longer names grow it.
		nameBuffer = new StringBuffer(3);
		searchCursor = -1;
		MusicPlayer.init();
		MusicPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener)GameSurfaceView.engine);
		MusicPlayer.setOnPreparedListener((MediaPlayer.OnPreparedListener)GameSurfaceView.engine);
		MusicPlayer.setOnErrorListener((MediaPlayer.OnErrorListener)GameSurfaceView.engine);
		SoundPoolPlayer.init();
	}

	public static boolean isMuted(int flag)
	{
		boolean soundMuted;
		if ((flag & 1) != 0)
		{
			// A pending unmute wins over a pending mute, which wins over the applied state.
			if ((flags & 0x2000) != 0)
				soundMuted = false;
			else if ((flags & 0x4000) != 0)
				soundMuted = true;
			else
				soundMuted = sfxMuted;
		}
		else
			soundMuted = false;
		boolean result;
		if ((flag & 2) != 0)
		{
			if ((flags & 0x800) != 0)
				result = false;
			else if ((flags & 0x1000) != 0)
				result = true;
			else
				result = musicMuted;
		}
		else
			result = false;
		// When music is asked for, its state is the answer
		if ((flag & 2) != 2)
		{
			if ((flag & 1) == 1)
				result = soundMuted;
			else
				result = result && soundMuted;
		}
		return result;
	}

	/**
	 * Only records a request; nothing changes until applyFlags runs. Returns mute unchanged.
	 */
	public static boolean setMuted(int flag, boolean mute)
	{
		if (mute)
		{
			if ((flag & 1) != 0)
				flags |= 0x4000;
			if ((flag & 2) != 0)
				flags |= 0x1000;
		}
		else
		{
			if ((flag & 1) != 0)
				flags |= 0x2000;
			if ((flag & 2) != 0)
				flags |= 0x800;
		}
		return mute;
	}

	/**
	 * channels becomes null, so init must run again before any other call.
	 */
	public static void releaseChannels()
	{
		channels = null;
		nameBuffer = null;
		SoundPoolPlayer.stopAll();
		SoundPoolPlayer.release();
		MusicPlayer.release();
	}

	// A negative channel stops everything, otherwise it is the sound number to stop
	public static void stopSound(int channel, int stopFlags)
	{
		if (channel < 0)
		{
			// With 0x200 in stopFlags, repeating entries are kept with started cleared so a later
			// applyFlags replays them. Play-once entries are always freed.
			for (int i = 0, l = channels.length; i < l; i++)
			{
				if (channels[i] == 0xFFFF)
					continue;
				int stopSound = channels[i] & 0xFF;
				int stopFlags2 = (channels[i] >> 16) & 0xFFFF;
				stopFlags2 &= ~0x80;
				// Reset channel array entry
				if (((stopFlags & 0x200) != 0) && ((stopFlags2 & 4) == 0))
				{
					channels[i] = stopSound;
					channels[i] |= ((stopFlags2 & 0xFFFF) << 16);
					channels[i] |= (i & 0xFF) << 8;
				}
				else
					channels[i] = 0xFFFF;
				if ((stopFlags2 & 2) != 0)
				{
					MusicPlayer.stop(i);
					if ((stopFlags & 0x200) == 0)
						MusicPlayer.setLooping(i, false);
				}
				else
					SoundPoolPlayer.stop(stopSound);
			}
			searchCursor = -1;
		}
		else
		{
			// Every channel holding this sound number is freed, not just the first.
			for (int i = 0, l = channels.length; i < l; i++)
			{
				if (channels[i] == 0xFFFF)
					continue;
				int stopSound = channels[i] & 0xFF;
				int stopFlags2 = (channels[i] >> 16) & 0xFFFF;
				if (stopSound != channel)
					continue;
				if ((stopFlags2 & 1) != 0)
				{
					channels[i] = 0xFFFF;
					SoundPoolPlayer.stop(stopSound);
				}
				else if ((stopFlags2 & 2) != 0)
				{
					channels[i] = 0xFFFF;
					MusicPlayer.stop(i);
					MusicPlayer.setLooping(i, false);
				}
			}
		}
	}

	/**
	 * Applies pending mutes, then frees completed channels and starts new or restart-flagged ones.
	 * Returns false while both media are muted.
	 */
	public static boolean applyFlags()
	{
		// Apply a pending music mute change
		if ((flags & 0x1800) != 0)
		{
			musicMuted = (flags & 0x1000) != 0;
			// Pause channels that are playing music
			for (int i = 0; i < channels.length; i++)
			{
				if ((channels[i] == 0xFFFF) || ((((channels[i] >> 16) & 0xFFFF) & 2) == 0))
					continue;
				MusicPlayer.setPaused(i, musicMuted);
			}
			// Clears only the applied bit. If mute and unmute were both pending, the mute applies
			// now and the unmute on the next call.
			flags &= (musicMuted ? ~0x1000 : ~0x800);
		}
		// Apply a pending sound mute change
		if ((flags & 0x6000) != 0)
		{
			sfxMuted = (flags & 0x4000) != 0;
			for (int i = 0; i < channels.length; i++)
			{
				if ((channels[i] == 0xFFFF) || ((((channels[i] >> 16) & 0xFFFF) & 1) == 0))
					continue;
				// Muting stops the effect on the sound pool, since its channel is freed below
				if (sfxMuted)
					SoundPoolPlayer.stop(channels[i] & 0xFF);
			}
			flags &= (sfxMuted ? ~0x4000 : ~0x2000);
		}
		// Muted channels are freed rather than kept paused, so unmuting does not bring them back.
		if (musicMuted || sfxMuted)
		{
			// Free the channels of muted media
			for (int i = 0, l = channels.length; i < l; i++)
			{
				if (channels[i] == 0xFFFF)
					continue;
				int flags2 = (channels[i] >> 16) & 0xFFFF;
				if ((flags2 & 2) != 0)
				{
					if (musicMuted)
						channels[i] = 0xFFFF;
				}
				if ((flags2 & 1) != 0)
				{
					if (sfxMuted)
						channels[i] = 0xFFFF;
				}
			}
			if (musicMuted && sfxMuted)
				return false;
		}
		for (int i = 0, l = channels.length; i < l; i++)
		{
			if (channels[i] == 0xFFFF)
				continue;
			int soundNo = channels[i] & 0xFF;
			int flags2 = (channels[i] >> 16) & 0xFFFF;
			// Completed: free the channel
			if ((flags2 & 0x100) != 0)
			{
				channels[i] = 0xFFFF;
				if ((flags2 & 2) != 0)
				{
					MusicPlayer.stop(i);
					MusicPlayer.setLooping(i, false);
				}
				else
					SoundPoolPlayer.stop(soundNo);
			}
			// Restart requested or not started yet
			else if (((flags2 & 8) != 0) || ((flags2 & 0x80) == 0))
			{
				// An already started entry is stopped first so the restart begins from the start.
				if ((flags2 & 0x80) != 0)
				{
					channels[i] = 0xFFFF;
					if ((flags2 & 2) != 0)
					{
						MusicPlayer.stop(i);
						MusicPlayer.setLooping(i, false);
					}
					else
						SoundPoolPlayer.stop(soundNo);
				}
				// Asset name is "o" plus at least two digits: sound 7 gives "o07", 42 gives "o42",
				// 123 gives "o123".
				nameBuffer.delete(0, nameBuffer.length());
				nameBuffer.append("o");
				if (soundNo < 10)
					nameBuffer.append('0');
				nameBuffer.append(soundNo);
				if ((flags2 & 2) != 0)
				{
					// Flag 4 means play once; otherwise the music loops.
					MusicPlayer.setLooping(i, ((flags2 & 4) == 0));
					MusicPlayer.play(i, nameBuffer.toString());
				}
				else
					SoundPoolPlayer.play(soundNo, (flags2 & 4) == 0);
				// Mark as started, clear the restart and completed flags
				int flags3 = (flags2 & ~0x108) | 0x80;
				channels[i] = soundNo;
				channels[i] |= ((flags3 & 0xFFFF) << 16);
				channels[i] |= (i & 0xFF) << 8;
			}
		}
		return true;
	}

	/**
	 * Runs only while bit 8 of GameSurfaceView.stateFlags is set. It marks repeating channels of
	 * unmuted media for restart (flag 8). The bit clears once any channel is marked or music is
	 * muted; otherwise it stays for the next call.
	 */
	public static void resumeSounds()
	{
		if ((GameSurfaceView.stateFlags & 8) != 0)
		{
			// Is music muted?
			if (isMuted(3))
				// Then don't bother trying to re-start it
				GameSurfaceView.stateFlags &= ~8;
			else
				for (int i = 0, l = channels.length; i < l; i++)
				{
					if (channels[i] == 0xFFFF)
						continue;
					int soundNo = channels[i] & 0xFF;
					int channelFlags = (channels[i] >> 16) & 0xFFFF;
					// Only restart repeating sounds whose media is not muted
					if ((((channelFlags & 1) == 0) || !isMuted(1)) && (((channelFlags & 2) == 0) || !isMuted(2)) && ((channelFlags & 4) == 0))
					{
						channels[i] = soundNo;
						channels[i] |= (((channelFlags | 8) & 0xFFFF) << 16);
						channels[i] |= (i & 0xFF) << 8;
						GameSurfaceView.stateFlags &= ~8;
					}
				}
		}
	}
}
