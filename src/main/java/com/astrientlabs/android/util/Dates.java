package com.astrientlabs.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses dates with SimpleDateFormat patterns in the default locale.
 */
public final class Dates
{
	private Dates()
	{
	}

	public static String format(Date date, String pattern)
	{
		// A new SimpleDateFormat on every call, because one instance must not be used by two
		// threads at once.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * The date the text gives, or null when it is null or does not match the pattern.
	 */
	public static Date parse(String text, String pattern)
	{
		if (text == null) return null;
		try
		{
			// Only the start of the text has to match; anything after the date is ignored.
			return new SimpleDateFormat(pattern).parse(text);
		}
		catch (ParseException e)
		{
			return null;
		}
	}
}
