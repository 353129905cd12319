// Stand-in for the GCM (Google Cloud Messaging) client library's registrar. No push server is
// reached: register() makes a local registration id and hands it to the app's GCMIntentService
// in a REGISTRATION intent, as the push service would. The id is kept in this library's own
// preferences, so getRegistrationId returns it afterwards.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar
{
	static final String PREFS = "gcm_stub_prefs";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Push needs Android 2.2 (API 8) or later.
	 */
	public static void checkDevice(Context context)
	{
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
	}

	/**
	 * The stored registration id, or "" when the device is not registered.
	 */
	public static String getRegistrationId(Context context)
	{
		return context.getSharedPreferences(PREFS, 0).getString("regId", "");
	}

	public static void register(Context context, String... senderIds)
	{
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra("registration_id", "local-" + UUID.randomUUID().toString());
		startIntentService(context, intent);
	}

	public static boolean isRegisteredOnServer(Context context)
	{
		return context.getSharedPreferences(PREFS, 0).getBoolean("onServer", false);
	}

	/**
	 * Releases what the library holds for the context; the stand-in registers no receiver, so
	 * there is nothing to release.
	 */
	public static void onDestroy(Context context)
	{
	}

	static void setRegistrationId(Context context, String regId)
	{
		context.getSharedPreferences(PREFS, 0).edit().putString("regId", regId).commit();
	}

	/**
	 * Delivers a push intent to the app's <package>.GCMIntentService.
	 */
	static void startIntentService(Context context, Intent intent)
	{
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
