package com.VelmeTec.flurry;

import android.content.Context;

import com.VelmeTec.FeatureFlags;
import com.flurry.android.FlurryAgent;

public final class FlurrySession
{
	private static String sessionKey;

	/**
	 * Does nothing unless bit 0x10 of FeatureFlags.featureFlags is set. setApiKey must run first.
	 */
	public static void startSession(Context context)
	{
		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_FLURRY) != 0)
		{
			FlurryAgent.setReportLocation(false);
			FlurryAgent.onStartSession(context, sessionKey);
		}
	}

	public static void setApiKey(String sessionKeyNew)
	{
		sessionKey = sessionKeyNew;
	}
}
