// Stand-in for the Chartboost SDK's delegate interface: the ad events the app is told about.
package com.chartboost.sdk;

public interface ChartboostDelegate
{
	void didFailToLoadInterstitial(String location);
	void didFailToLoadUrl(String url);
	void didCacheInterstitial(String location);
	boolean shouldDisplayInterstitial(String location);
	void didDismissInterstitial(String location);
	void didCloseInterstitial(String location);
	void didClickInterstitial(String location);
	void didShowInterstitial(String location);
	boolean shouldRequestInterstitial(String location);
	void didFailToLoadMoreApps();
	void didCacheMoreApps();
	boolean shouldDisplayMoreApps();
	void didDismissMoreApps();
	void didCloseMoreApps();
	void didClickMoreApps();
	void didShowMoreApps();
	boolean shouldRequestMoreApps();
	boolean shouldRequestInterstitialsInFirstSession();
	boolean shouldDisplayLoadingViewForMoreApps();
}
