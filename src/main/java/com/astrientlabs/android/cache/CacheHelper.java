package com.astrientlabs.android.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's in-memory caches: NETWORK for parsed server replies (kept for a few minutes, so lists
 * such as the lounge and the comment counts refresh), THUMBNAILS for small bitmaps and PREVIEWS
 * for full-size ones. Each holds a bounded number of entries and drops the least recently used.
 * A null value may be stored; it reads back as null, i.e. as a miss.
 */
public class CacheHelper
{
	/**
	 * Entries older than 5 * 60 * 1000 = 300000 ms read as misses, and at most 100 are kept.
	 */
	public static final CacheHelper NETWORK = new CacheHelper(100, 5 * 60 * 1000L);
	/**
	 * maxAge 0 turns expiry off, so thumbnails and previews leave only by eviction.
	 */
	public static final CacheHelper THUMBNAILS = new CacheHelper(200, 0);
	public static final CacheHelper PREVIEWS = new CacheHelper(4, 0);

	private final long maxAge;
	private final Map<String, Entry> entries;

	private static class Entry
	{
		final Object value;
		final long stored = System.currentTimeMillis();

		Entry(Object value)
		{
			this.value = value;
		}
	}

	/**
	 * @param maxAge how long an entry stays valid in ms, 0 for as long as it is kept
	 */
	public CacheHelper(final int maxEntries, long maxAge)
	{
		this.maxAge = maxAge;
		// The third argument, true, keeps the map in access order, so a get counts as a use and
		// eviction drops the least recently read entry.
		this.entries = new LinkedHashMap<String, Entry>(16, 0.75f, true)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest)
			{
				// Runs after each put; the eldest entry goes once there is one more than
				// maxEntries.
				return size() > maxEntries;
			}
		};
	}

	public synchronized Object get(String key)
	{
		Entry entry = entries.get(key);
		if (entry == null) return null;
		// Expired entries are removed only when read.
		if (maxAge > 0 && System.currentTimeMillis() - entry.stored > maxAge)
		{
			entries.remove(key);
			return null;
		}
		return entry.value;
	}

	public synchronized void put(String key, Object value)
	{
		entries.put(key, new Entry(value));
	}

	public synchronized void clear()
	{
		entries.clear();
	}
}
