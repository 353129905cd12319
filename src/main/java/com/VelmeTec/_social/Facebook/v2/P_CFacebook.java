package com.VelmeTec._social.Facebook.v2;

import com.VelmeTec.FeatureFlags;
import com.VelmeTec.GameSurfaceView;
import com.facebook.android.Facebook;

/**
 * Facebook session glue. The sign-in runs on the UI thread; its result is taken over on the game
 * thread by dvaFbOnTimerTick. fb_sFlags: 1 signed in, 2 sign-in running.
 */
public final class P_CFacebook
{
	public static int fb_sFlags;
	public static String fb_sUserId;
	private static Facebook fb_sSession;
	// 1 signed in, -1 failed or cancelled, 0 nothing new
	private static volatile int fb_sResult;

	private static final Facebook.LoginListener fb_sListener = new Facebook.LoginListener()
	{
		public void onComplete(String userId)
		{
			fb_sUserId = userId;
			fb_sResult = 1;
		}

		public void onCancel()
		{
			fb_sResult = -1;
		}
	};

	/**
	 * The session exists only with the FACEBOOK feature on; without it sign-in does nothing.
	 */
	public static void dvaFbInitStatics()
	{
		fb_sFlags = 0;
		fb_sResult = 0;
		fb_sUserId = null;
		fb_sSession = (FeatureFlags.featureFlags & FeatureFlags.FEATURE_FACEBOOK) != 0 ? new Facebook("YOUR_FACEBOOK_APP_ID") : null;
	}

	public static void dvaFbFreeStatics()
	{
		fb_sSession = null;
		fb_sFlags = 0;
		fb_sUserId = null;
	}

	public static void dvaFbLogin()
	{
		if (fb_sSession == null || (fb_sFlags & 3) != 0)
			return;
		fb_sFlags |= 2;
		final Facebook session = fb_sSession;
		GameSurfaceView.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				session.authorize(GameSurfaceView.activity, fb_sListener);
			}
		});
	}

	public static void dvaFbLogout()
	{
		if (fb_sSession != null)
			fb_sSession.logout(GameSurfaceView.activity);
		fb_sFlags = 0;
		fb_sUserId = null;
	}

	public static void dvaFbOnTimerTick()
	{
		int result = fb_sResult;
		if (result != 0)
		{
			fb_sResult = 0;
			fb_sFlags &= ~2;
			if (result > 0)
				fb_sFlags |= 1;
		}
	}
}
