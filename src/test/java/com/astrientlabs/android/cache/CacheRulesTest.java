package com.astrientlabs.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The network cache: tasks store null after a failed reply and must read it back as a miss, so
 * the next try fetches again.
 */
public class CacheRulesTest
{
	@Test
	public void nullReplyIsStoredAndReadAsMissThenReplacedByTheNextReply()
	{
		String key = "seeds.100.0";
		// Storing null must succeed and then read back as a miss.
		CacheHelper.NETWORK.put(key, null);
		assertNull(CacheHelper.NETWORK.get(key));

		List<String> reply = Arrays.asList("a", "b");
		CacheHelper.NETWORK.put(key, reply);
		assertEquals(reply, CacheHelper.NETWORK.get(key));
	}

	@Test
	public void leastRecentlyUsedEntryGoesWhenFullAndOldEntriesExpire() throws Exception
	{
		// This cache holds two entries, and entries older than 50 ms expire, as the steps below
		// show.
		CacheHelper cache = new CacheHelper(2, 50);
		cache.put("a", 1);
		cache.put("b", 2);
		// Reading "a" makes "b" the least recently used, so adding "c" evicts "b", not "a".
		cache.get("a");
		cache.put("c", 3);
		assertNull(cache.get("b"));
		assertEquals(1, cache.get("a"));
		// 80 ms is past the 50 ms lifetime, so "c" has expired even though it is the newest entry.
		Thread.sleep(80);
		assertNull(cache.get("c"));
	}
}
