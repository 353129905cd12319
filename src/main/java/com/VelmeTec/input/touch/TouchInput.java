package com.VelmeTec.input.touch;

/**
 * Touch buffer between the UI thread, which reports events through onTouch, and the game thread,
 * which takes them with poll. Events since the last poll are kept as flags (1 release, 2 press,
 * 4 move) and one packed point per kind, (x << 16) | (y & 0xFFFF), in slots 0 (release),
 * 1 (press) and 2 (move).
 */
public final class TouchInput
{
	private static int pending;
	private static int[] points;

	public static synchronized void reset()
	{
		points = new int[3];
		pending = 0;
	}

	public static synchronized void release()
	{
		points = null;
		pending = 0;
	}

	/**
	 * Drops the events not yet polled.
	 */
	public static synchronized void clear()
	{
		pending = 0;
	}

	/**
	 * state: 1 down, 0 up, 2 move, in game coordinates.
	 */
	public static synchronized void onTouch(int x, int y, int state)
	{
		if (points == null)
			return;
		int slot = state == 1 ? 1 : state == 0 ? 0 : 2;
		points[slot] = x << 16 | (y & 0xFFFF);
		pending |= 1 << slot;
	}

	/**
	 * Copies the points of the events since the last poll into coords (other slots are left as
	 * they are) and returns their flags, or 0 when nothing happened.
	 */
	public static synchronized int poll(int[] coords)
	{
		int flags = pending;
		for (int slot = 0; slot < 3; slot++)
		{
			if ((flags & (1 << slot)) != 0)
				coords[slot] = points[slot];
		}
		pending = 0;
		return flags;
	}
}
