package com.galreza.stumblr.util;

import android.content.Context;
import android.util.Log;

/**
 * Records page views and events. There is no analytics service here: each record goes to the log
 * under the tag "Analytics".
 */
public class AnalyticsUtils
{
	private static final String TAG = "Analytics";
	private static final AnalyticsUtils instance = new AnalyticsUtils();

	private AnalyticsUtils()
	{
	}

	/**
	 * The context is not used. Every caller gets the one shared instance.
	 */
	public static AnalyticsUtils getInstance(Context context)
	{
		return instance;
	}

	public void trackPageView(String page)
	{
		Log.i(TAG, "page " + page);
	}

	public void trackEvent(String category, String action, String label, long value)
	{
		// For example, trackEvent("Posts", "Reblog", "42", 1) logs "event Posts/Reblog/42 = 1".
		Log.i(TAG, "event " + category + "/" + action + "/" + label + " = " + value);
	}

	public void trackException(String description, Throwable throwable, boolean fatal)
	{
		// Nothing is sent anywhere; fatal only adds a mark to the log line.
		Log.i(TAG, "exception " + description + (fatal ? " (fatal)" : ""), throwable);
	}

	public void stopSession()
	{
		Log.i(TAG, "session stopped");
	}
}
