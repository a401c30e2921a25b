package com.astrientlabs.android.util;

import java.security.MessageDigest;
import java.text.DecimalFormat;

/**
 * Static string helpers: empty checks, joining and splitting, file names from URLs and sizes for
 * display.
 */
public final class Strings
{
	private Strings()
	{
	}

	/**
	 * True for null, empty or blank text.
	 */
	public static boolean isNull(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	/**
	 * The value itself, or the fallback when the value is null or blank.
	 */
	public static String ifNull(String s, String fallback)
	{
		return isNull(s) ? fallback : s;
	}

	/**
	 * Joins a[from] to a[to - 1] with the separator between them.
	 */
	public static String join(String[] a, int from, int to, String separator)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++)
		{
			if (i > from && separator != null) sb.append(separator);
			sb.append(a[i]);
		}
		return sb.toString();
	}

	/**
	 * Cuts the text into pieces of the given length; the last piece may be shorter.
	 */
	public static String[] split(String s, int length)
	{
		int n = (s.length() + length - 1) / length;
		String[] parts = new String[n];
		for (int i = 0; i < n; i++)
		{
			parts[i] = s.substring(i * length, Math.min(s.length(), (i + 1) * length));
		}
		return parts;
	}

	/**
	 * A name that is safe as a file or folder name: path separators and the characters file
	 * systems refuse become '_', and so does white space.
	 */
	public static String safeName(String name)
	{
		return safeName(name, false);
	}

	/**
	 * As safeName(String); with keepSpaces the spaces of a title (e.g. a folder named after a blog)
	 * are kept.
	 */
	public static String safeName(String name, boolean keepSpaces)
	{
		String s = name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
		return keepSpaces ? s : s.replaceAll("\\s", "_");
	}

	/**
	 * The file name for a URL: its last path segment without the query, with defaultExt added when
	 * that segment has no extension (nothing is added when defaultExt is null).
	 */
	public static String getFileName(String url, String defaultExt)
	{
		return getFileName(url, false, defaultExt);
	}

	/**
	 * As getFileName(url, defaultExt). With unique, a digest of the whole URL comes first, so each
	 * URL gets its own name (500px URLs all end in /3.jpg) and the same URL always the same one.
	 */
	public static String getFileName(String url, boolean unique, String defaultExt)
	{
		String path = url == null ? "" : url;
		int cut = path.indexOf('?');
		if (cut != -1) path = path.substring(0, cut);
		cut = path.indexOf('#');
		if (cut != -1) path = path.substring(0, cut);
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (unique || name.length() == 0)
		{
			String digest = digest(url == null ? "" : url);
			name = name.length() == 0 ? digest : digest + "_" + name;
		}
		if (defaultExt != null && name.lastIndexOf('.') < 1)
		{
			name += defaultExt;
		}
		return name;
	}

	private static String digest(String s)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 8; i++)
			{
				sb.append(String.format("%02x", d[i] & 0xff));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			return Integer.toHexString(s.hashCode());
		}
	}

	/**
	 * A byte count for display, e.g. "512 B", "1.5 KB", "3.2 MB".
	 */
	public static String getSizeString(long bytes)
	{
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < units.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return new DecimalFormat(unit == 0 ? "0" : "0.#").format(value) + " " + units[unit];
	}

	/**
	 * A count for display, shortened with K or M, e.g. 950, "12.3K", "4M".
	 */
	public static String getMagnitude(long n)
	{
		DecimalFormat f = new DecimalFormat("0.#");
		if (Math.abs(n) >= 1000000) return f.format(n / 1000000.0) + "M";
		if (Math.abs(n) >= 1000) return f.format(n / 1000.0) + "K";
		return String.valueOf(n);
	}
}
