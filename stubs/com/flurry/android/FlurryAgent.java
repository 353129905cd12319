// Stand-in for the Flurry analytics SDK. Nothing is sent: events are counted only while a
// session is open (between onStartSession and onEndSession).
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent
{
	private static int openSessions;
	private static int loggedEvents;
	private static boolean reportLocation = true;

	/**
	 * For tests: the number of events logged inside a session, and of open sessions.
	 */
	public static int getLoggedEvents()
	{
		return loggedEvents;
	}

	public static int getOpenSessions()
	{
		return openSessions;
	}

	public static void setReportLocation(boolean report)
	{
		reportLocation = report;
	}

	public static void onStartSession(Context context, String apiKey)
	{
		openSessions++;
	}

	public static void onEndSession(Context context)
	{
		if (openSessions > 0)
			openSessions--;
	}

	public static void logEvent(String eventName)
	{
		if (openSessions > 0)
			loggedEvents++;
	}

	public static void logEvent(String eventName, Map<String, String> parameters)
	{
		logEvent(eventName);
	}
}
