/*
 * Delegate that ChartboostAds.create hands to Chartboost. Every load, cache, show, click, close
 * and dismiss callback is empty, and every should-query answers true. The SDK is therefore allowed
 * to request and display interstitials and the more-apps page, including in the first session and
 * with a loading view for more-apps.
 */
package com.VelmeTec.ads;

import android.app.Activity;

import com.chartboost.sdk.ChartboostDelegate;

public final class ChartboostListener implements ChartboostDelegate
{
  /**
   * Set by the constructor; none of the callbacks here read it.
   */
  Activity activity;

  public ChartboostListener(Activity act)
  {
    activity = act;
  }

  @Override
  public final void didFailToLoadInterstitial(String location)
  {
  }

  @Override
  public final void didFailToLoadUrl(String requestURL)
  {
  }

  @Override
  public final void didCacheInterstitial(String location)
  {
  }

  /**
   * Every interstitial that is offered for a location is accepted, whatever the location string.
   */
  @Override
  public final boolean shouldDisplayInterstitial(String location)
  {
    return true;
  }

  @Override
  public final void didDismissInterstitial(String location)
  {
  }

  @Override
  public final void didCloseInterstitial(String location)
  {
  }

  @Override
  public final void didClickInterstitial(String location)
  {
  }

  @Override
  public final void didShowInterstitial(String location)
  {
  }

  @Override
  public final boolean shouldRequestInterstitial(String location)
  {
    return true;
  }

  @Override
  public final void didFailToLoadMoreApps()
  {
  }

  @Override
  public final void didCacheMoreApps()
  {
  }

  @Override
  public final boolean shouldDisplayMoreApps()
  {
    return true;
  }

  @Override
  public final void didDismissMoreApps()
  {
  }

  @Override
  public final void didCloseMoreApps()
  {
  }

  @Override
  public final void didClickMoreApps()
  {
  }

  @Override
  public final void didShowMoreApps()
  {
  }

  @Override
  public final boolean shouldRequestMoreApps()
  {
    return true;
  }

  /**
   * Interstitial requests are not held back during the first session.
   */
  @Override
  public final boolean shouldRequestInterstitialsInFirstSession()
  {
    return true;
  }

  @Override
  public final boolean shouldDisplayLoadingViewForMoreApps()
  {
    return true;
  }
}
