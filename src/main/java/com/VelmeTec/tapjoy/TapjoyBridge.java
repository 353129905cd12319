package com.VelmeTec.tapjoy;

import android.app.Activity;

import com.VelmeTec.FeatureFlags;
import com.VelmeTec.GameSurfaceView;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

/**
 * Static bridge to Tapjoy. Every entry point does nothing unless bit 0x8000 of FeatureFlags.featureFlags
 * is set, and TapjoyCallbacks.connectFail clears that bit.
 */
public final class TapjoyBridge
{
	private static TapjoyCallbacks callbacks;
	private static String appId;
	private static String appSecret;

	// Drops the callback handler (Tapjoy is enabled by bit 0x8000 of the feature flags)
	public static void clearCallbacks()
	{
		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_TAPJOY) != 0)
		{
			if (callbacks != null)
			{
				callbacks.reset();
				callbacks = null;
			}
		}
	}

	// Connects to Tapjoy with the stored app id and secret key and installs the callback handler;
	// with display ads enabled, auto refresh is switched off and Tapjoy is told the app is paused
	public static void connect(Activity activity)
	{
		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_TAPJOY) != 0)
		{
			TapjoyLog.enableLogging(false);
			// The handler must exist before the request, because it is passed in as the connect
			// notifier and later serves every other Tapjoy call.
			callbacks = new TapjoyCallbacks(activity);
			TapjoyConnect.requestTapjoyConnect(activity, appId, appSecret, null, callbacks);
			// Bit 0x10000 gates the display ad setup. Auto refresh stays off until runAction(6)
			// turns it back on.
			if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_TAPJOY_BANNER) != 0)
			{
				if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_TAPJOY) != 0)
				{
					TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
					TapjoyConnect.getTapjoyConnectInstance().appPause();
					// Request the banner for bannerAdLayout
					runAction(6);
				}
			}
			
		}
	}
	
	// Run the requested Tapjoy action (if Tapjoy is present)
	private static void runAction(int type)
	{
		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_TAPJOY) != 0)
		{
			// Types outside 1-6 do nothing.
			switch (type)
			{

				// Checks how many Tap Points a user has, then handles callback in getUpdatePoints
				case 1:
					TapjoyConnect.getTapjoyConnectInstance().getTapPoints(callbacks);
				break;

				// Spend Tap Points (currently no value), result in getSpendPointsResponse
				case 2:
					TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(0, callbacks);
				break;

				// Award Tap Points (currently no value), result in getAwardPointsResponse
				case 3:
					TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(0, callbacks);
				break;

				// Get and show offers, result in getOffersResponse
				case 4:
					TapjoyConnect.getTapjoyConnectInstance().showOffers(callbacks);
				break;

				// Get a full screen ad, result in getFullScreenAdResponse
				case 5:
					TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(callbacks);
				break;

				// Get a display ad
				case 6:
					callbacks.onPointsChanged(0);
					TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
					TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(GameSurfaceView.activity, callbacks);					
				break;

				// Unknown type!
				default:
				break;
			}
		}
	}

	// Shows the Tapjoy offers
	public static void showOffers()
	{
		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_TAPJOY) != 0)
		{
			runAction(4);
		}
	}

	// Requests the current Tap Points
	public static void requestTapPoints()
	{
		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_TAPJOY) != 0)
		{
			runAction(1);
		}
	}

	/**
	 * Drains the earned total: each call returns the points earned since the previous call. Needs
	 * connect to have run first, since that creates callbacks.
	 */
	public static int getPendingPoints()
	{
		return (FeatureFlags.featureFlags & FeatureFlags.FEATURE_TAPJOY) != 0 ? callbacks.takeEarnedPoints() : 0;
	}

	/**
	 * Must run before connect, which passes these values to Tapjoy.
	 */
	public static void setCredentials(String appIdNew, String appSecretNew)
	{
		appId = appIdNew;
		appSecret = appSecretNew;
	}
}
