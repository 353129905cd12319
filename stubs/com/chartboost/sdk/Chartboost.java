// Stand-in for the Chartboost interstitial ad SDK. No ad network is reached: a session is only
// recorded, and every interstitial request fails to load, so no ad is ever on screen.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost
{
	private static Chartboost shared;
	private ChartboostDelegate delegate;
	private boolean sessionStarted;

	public static Chartboost sharedChartboost()
	{
		if (shared == null)
			shared = new Chartboost();
		return shared;
	}

	/**
	 * For tests: whether a session runs (between startSession and onStop or onDestroy).
	 */
	public boolean isSessionStarted()
	{
		return sessionStarted;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate)
	{
		this.delegate = delegate;
	}

	public void onStart(Activity activity)
	{
	}

	public void startSession()
	{
		sessionStarted = true;
	}

	public void onStop(Activity activity)
	{
		sessionStarted = false;
	}

	public void onDestroy(Activity activity)
	{
		delegate = null;
		sessionStarted = false;
	}

	/**
	 * True only when an ad was on screen and got closed; none ever is.
	 */
	public boolean onBackPressed()
	{
		return false;
	}

	public void showInterstitial(String location)
	{
		if (delegate != null && sessionStarted && delegate.shouldRequestInterstitial(location))
			delegate.didFailToLoadInterstitial(location);
	}
}
