package com.galreza.stumblr.view.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import android.content.res.Resources;

/**
 * How long ago a time was, in days: "today", "yesterday", "3 days ago"; past maxDays the date
 * itself in the given pattern. The words are fixed English, so the Resources callers pass are
 * not needed.
 */
public final class Days
{
	private Days()
	{
	}

	/**
	 * Days up to a year, then the date as e.g. "Mar 3, 2012".
	 */
	public static String getDaysString(Resources resources, long time, Locale locale)
	{
		return getDaysString(resources, time, locale, 365L, "MMM d, yyyy");
	}

	/**
	 * Counts calendar days between the time and now (a time in the future counts as today).
	 */
	public static String getDaysString(Resources resources, long time, Locale locale, long maxDays, String pattern)
	{
		// Both times are cut to local midnight, so 23:59 yesterday and 00:01 today are one day
		// apart.
		long days = startOfDay(System.currentTimeMillis()) - startOfDay(time);
		// Rounding absorbs days of 23 or 25 hours at a clock change: 23 h / 24 h = 0.96, which
		// rounds to 1.
		days = Math.round(days / 86400000.0);
		if (days <= 0) return "today";
		if (days == 1) return "yesterday";
		// With the defaults, 366 days ago shows the date instead of a count.
		if (days > maxDays) return new SimpleDateFormat(pattern, locale).format(new Date(time));
		return days + " days ago";
	}

	private static long startOfDay(long time)
	{
		// Midnight is taken in the device's default time zone.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
