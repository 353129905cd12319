package com.VelmeTec.BroadcastReceiver;

import android.content.Context;
import android.content.Intent;

/**
 * Tracks the screen state: off from SCREEN_OFF until the user unlocks (USER_PRESENT), since a
 * SCREEN_ON alone may still show the lock screen.
 */
public class P_CScreenReceiver extends android.content.BroadcastReceiver
{
	public static boolean screenOff;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action))
			screenOff = true;
		else if (Intent.ACTION_USER_PRESENT.equals(action))
			screenOff = false;
	}
}
