package com.VelmeTec.BroadcastReceiver;

import android.content.Context;
import android.content.Intent;

import com.VelmeTec.GameSurfaceView;

/**
 * Tracks the screen state: off from SCREEN_OFF until the user unlocks (USER_PRESENT), since a
 * SCREEN_ON alone may still show the lock screen. Screen off suspends the engine (sounds stop, the
 * "tap to continue" screen is armed); unlocking lifts the suspension.
 */
public class P_CScreenReceiver extends android.content.BroadcastReceiver
{
	public static boolean screenOff;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action))
		{
			screenOff = true;
			GameSurfaceView.suspendState();
		}
		else if (Intent.ACTION_USER_PRESENT.equals(action))
		{
			screenOff = false;
			GameSurfaceView.restoreState();
		}
	}
}
