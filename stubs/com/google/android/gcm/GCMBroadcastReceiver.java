// Stand-in for the GCM client library's broadcast receiver: passes each push broadcast
// (REGISTRATION or RECEIVE) on to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		GCMRegistrar.startIntentService(context, new Intent(intent));
	}
}
