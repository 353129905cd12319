/*
 * Receives the Tapjoy notifier callbacks for one activity and turns the useful ones into shared
 * state. Earned points are added to earnedPoints and drained by takeEarnedPoints, which
 * TapjoyBridge.getPendingPoints calls. Points responses overwrite pendingPoints. A display ad is
 * scaled to fit and placed in GameSurfaceView.rootLayout on the UI thread. connectFail clears the
 * Tapjoy feature bit, while connectSuccess registers this object for earned-point, view and video
 * notifications. Callbacks with empty bodies ignore their event.
 */
package com.VelmeTec.tapjoy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.VelmeTec.FeatureFlags;
import com.VelmeTec.GameSurfaceView;
import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyOffersNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TapjoyCallbacks implements TapjoyAwardPointsNotifier, TapjoyConnectNotifier, TapjoyDisplayAdNotifier, TapjoyEarnedPointsNotifier, TapjoyFullScreenAdNotifier, TapjoyNotifier, TapjoyOffersNotifier, TapjoySpendPointsNotifier, TapjoyVideoNotifier, TapjoyViewNotifier
{
	Activity activity;
	int earnedPoints;
	/**
	 * earnedBusy and pointsBusy are spin flags for earnedPoints and pendingPoints, taken with an
	 * atomic compare-and-set. Writers wait with Thread.yield until the flag is free.
	 */
	AtomicBoolean earnedBusy;
	int pendingPoints;
	AtomicBoolean pointsBusy;
	/**
	 * This is the width the display ad must fit in. Zero or less, as the constructor sets it,
	 * means the measured width of rootLayout is used instead.
	 */
	int maxWidth;
	View adView;

	protected TapjoyCallbacks(Activity activity)
	{
		this.activity = activity;
		earnedPoints = 0;
		earnedBusy = new AtomicBoolean(false);
		pendingPoints = 0;
		pointsBusy = new AtomicBoolean(false);
		maxWidth = -1;
	}

	private void setPendingPoints(int points)
	{
		while (!pointsBusy.compareAndSet(false, true))
			Thread.yield();
		// Unlike earned points, the reported total replaces the previous value rather than adding
		// to it.
		pendingPoints = points;
		pointsBusy.set(false);
	}

	protected final void onPointsChanged(int points)
	{
	}

	protected final int takeEarnedPoints()
	{
		// This tries the flag once instead of spinning. If earnedTapPoints holds it, the call
		// returns 0 and the points stay for the next call, so none are lost. E.g. awards of 5 and
		// 3 give 8 on the next take, then 0.
		if (earnedBusy.compareAndSet(false, true))
		{
			int result = earnedPoints;
			earnedPoints = 0;
			earnedBusy.set(false);
			return result;
		}
		return 0;
	}

	protected static void reset()
	{
	}

	@Override
	public void earnedTapPoints(int points)
	{
		while (!earnedBusy.compareAndSet(false, true))
			Thread.yield();
		earnedPoints += points;
		earnedBusy.set(false);
	}

	@Override
	public void getAwardPointsResponse(String response, int points)
	{
		setPendingPoints(points);
	}

	@Override
	public void getAwardPointsResponseFailed(String response)
	{
	}

	@Override
	public void getDisplayAdResponse(final View view)
	{
		int targetWidth;
		if (maxWidth > 0)
			targetWidth = maxWidth;
		else
			targetWidth = GameSurfaceView.rootLayout.getMeasuredWidth();
		int actualWidth = view.getLayoutParams().width;
		int actualHeight = view.getLayoutParams().height;
		// E.g. a 480 by 75 ad in a target 320 wide gets initial scale 320 / 480 * 100 = 66
		// (truncated) and layout 320 by 75 * 320 / 480 = 50. An ad no wider than the target is
		// left as it is. The view is cast to WebView here.
		if (actualWidth > targetWidth)
		{
			((WebView)view).getSettings().setSupportZoom(true);
			((WebView)view).setPadding(0, 0, 0, 0);
			((WebView)view).setVerticalScrollBarEnabled(false);
			((WebView)view).setHorizontalScrollBarEnabled(false);
			((WebView)view).setInitialScale((int)((double)targetWidth / actualWidth * 100.0));
			// Scale the ad down to fit the available width
			view.setLayoutParams(new ViewGroup.LayoutParams(targetWidth, actualHeight * targetWidth / actualWidth));
		}
		adView = view;
		View newView = adView;
		// Clearing and adding the view is a UI thread action
		GameSurfaceView.activity.runOnUiThread(
			new Runnable()
			{
				public void run()
				{
					// Removing all views first leaves only the newest ad in rootLayout.
					GameSurfaceView.rootLayout.removeAllViews();
					GameSurfaceView.rootLayout.addView(newView);
				}
			});
	}

	@Override
	public void getDisplayAdResponseFailed(String response)
	{
	}

	@Override
	public void getFullScreenAdResponse()
	{
		// This runs when the full screen ad requested by TapjoyBridge action 5 has been fetched,
		// and it is shown at once.
		TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
	}

	@Override
	public void getFullScreenAdResponseFailed(int response)
	{
	}

	@Override
	public void getOffersResponse()
	{
	}

	@Override
	public void getOffersResponseFailed(String response)
	{
	}

	@Override
	public void getSpendPointsResponse(String response, int points)
	{
		setPendingPoints(points);
	}

	@Override
	public void getSpendPointsResponseFailed(String response)
	{
	}

	@Override
	public void getUpdatePoints(String response, int points)
	{
		setPendingPoints(points);
	}

	@Override
	public void getUpdatePointsFailed(String response)
	{
	}

	@Override
	public void videoComplete()
	{
	}

	@Override
	public void videoError(int errorId)
	{
	}

	@Override
	public void videoStart()
	{
	}

	@Override
	public void viewDidClose(int type)
	{
	}

	@Override
	public void viewDidOpen(int type)
	{
	}

	@Override
	public void viewWillClose(int type)
	{
	}

	@Override
	public void viewWillOpen(int type)
	{
	}

	@Override
	public void connectFail()
	{
		// Disable Tapjoy
		FeatureFlags.featureFlags &= ~FeatureFlags.FEATURE_TAPJOY;
	}

	@Override
	public void connectSuccess()
	{
		// Earned-point notifications are registered only here, after a successful connect. They
		// reach earnedTapPoints, which feeds takeEarnedPoints.
		TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
		TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(this);
		TapjoyConnect.getTapjoyConnectInstance().setVideoNotifier(this);
	}
}
