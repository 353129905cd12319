/*
 * Wraps one shared Chartboost instance in static methods tied to the activity lifecycle.
 * setCredentials must run before create, because create passes the stored id and signature to
 * onCreate. showAd, startSession and stop assume create has run, while handleBackPressed and
 * destroy also work when no instance exists.
 */
package com.VelmeTec.ads;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

// CHARTBOOST
public final class ChartboostAds
{
  private static Chartboost chartboost;
  private static ChartboostListener listener;
  private static String appId;
  private static String appSignature;

  public static void create(Activity activity)
  {
    chartboost = Chartboost.sharedChartboost();
    listener = new ChartboostListener(activity);
    chartboost.onCreate(activity, appId, appSignature, ChartboostAds.listener);
  }

  public static void showAd(String location)
  {
    chartboost.showInterstitial(location);
  }

  public static void setCredentials(String id, String signature)
  {
    ChartboostAds.appId = id;
    ChartboostAds.appSignature = signature;
  }

  public static boolean handleBackPressed()
  {
    // With no instance this returns false, so the caller handles the back press itself.
    return chartboost == null ? false: chartboost.onBackPressed();
  }

  public static void destroy(Activity parentActivity)
  {
    if(chartboost != null) {
      chartboost.onDestroy(parentActivity);
      ChartboostAds.listener = null;
      chartboost = null;
    }
  }

  public static void startSession(Activity parentActivity)
  {
    chartboost.onStart(parentActivity);
    chartboost.startSession();
  }

  public static void stop(Activity parentActivity)
  {
    chartboost.onStop(parentActivity);
  }
}
