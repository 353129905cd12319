// Stand-in for the Tapjoy offer-wall and ad SDK. No Tapjoy service is reached: connecting
// succeeds, the offer wall opens empty, no full screen ad is available, a display ad is a plain
// 320x50 orange placeholder that arrives once the activity's window is laid out (as a fetched ad would),
// and the point balance starts at 0.
// Points are earned only through a test's own call to earnPoints.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Hashtable;

public class TapjoyConnect
{
	private static TapjoyConnect instance;
	public static int offerWallShown;
	private int points;
	private boolean autoRefresh;
	private boolean paused;
	private TapjoyEarnedPointsNotifier earnedNotifier;
	private TapjoyViewNotifier viewNotifier;
	private TapjoyVideoNotifier videoNotifier;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, String> flags, TapjoyConnectNotifier notifier)
	{
		instance = new TapjoyConnect();
		if (notifier != null)
			notifier.connectSuccess();
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return instance;
	}

	/**
	 * For tests: the user earns amount points, reported to the earned-points notifier.
	 */
	public static void earnPoints(int amount)
	{
		instance.points += amount;
		if (instance.earnedNotifier != null)
			instance.earnedNotifier.earnedTapPoints(amount);
	}

	public void enableDisplayAdAutoRefresh(boolean enable)
	{
		autoRefresh = enable;
	}

	public void appPause()
	{
		paused = true;
	}

	public void appResume()
	{
		paused = false;
	}

	public void getTapPoints(TapjoyNotifier notifier)
	{
		notifier.getUpdatePoints("points", points);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier)
	{
		if (amount < 0 || amount > points)
		{
			notifier.getSpendPointsResponseFailed("balance too low");
			return;
		}
		points -= amount;
		notifier.getSpendPointsResponse("points", points);
	}

	public void awardTapPoints(int amount, TapjoyAwardPointsNotifier notifier)
	{
		if (amount < 0)
		{
			notifier.getAwardPointsResponseFailed("negative amount");
			return;
		}
		points += amount;
		notifier.getAwardPointsResponse("points", points);
	}

	/**
	 * Shows the offer wall, which holds no offers; offerWallShown counts the times it was shown.
	 */
	public void showOffers(TapjoyOffersNotifier notifier)
	{
		offerWallShown++;
		notifier.getOffersResponse();
	}

	public void getFullScreenAd(TapjoyFullScreenAdNotifier notifier)
	{
		notifier.getFullScreenAdResponseFailed(0);
	}

	/**
	 * Shows the ad fetched by getFullScreenAd; none ever is.
	 */
	public void showFullScreenAd()
	{
	}

	public void getDisplayAd(Activity activity, TapjoyDisplayAdNotifier notifier)
	{
		// The SDK hands its ads back as a WebView; this one is a solid placeholder.
		final WebView ad = new WebView(activity);
		ad.setBackgroundColor(Color.rgb(255, 140, 0));
		ad.setLayoutParams(new ViewGroup.LayoutParams(320, 50));
		activity.getWindow().getDecorView().post(() -> notifier.getDisplayAdResponse(ad));
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier)
	{
		earnedNotifier = notifier;
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier)
	{
		viewNotifier = notifier;
	}

	public void setVideoNotifier(TapjoyVideoNotifier notifier)
	{
		videoNotifier = notifier;
	}
}
