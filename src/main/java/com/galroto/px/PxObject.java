package com.galroto.px;

import android.util.Log;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Base of the 500px beans; reads the ISO 8601 dates the API sends (2013-05-14T18:22:05-04:00).
 */
public class PxObject
{
	/**
	 * The date as milliseconds since the epoch, or 0 when it is missing or cannot be read.
	 */
	public static long longDate(String iso)
	{
		// An empty string is treated like a missing date.
		if (iso == null || iso.length() == 0)
		{
			return 0;
		}
		try
		{
			// Accepts a date alone, or a date with time and offset, and gives milliseconds since
			// the epoch.
			return ISODateTimeFormat.dateTimeParser().parseMillis(iso);
		}
		catch (Exception e)
		{
			Log.e("PxObject", "date " + iso, e);
			// A malformed date also reads as 0, so callers cannot tell it from a missing one.
			return 0;
		}
	}
}
