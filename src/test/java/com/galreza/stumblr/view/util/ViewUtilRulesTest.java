package com.galreza.stumblr.view.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * Paging a seed's blogs (ViewSeed shows page 0, then each "more" shows the next page) and the
 * day wording of list rows.
 */
public class ViewUtilRulesTest
{
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static PageList<Integer> numbers(int n)
	{
		PageList<Integer> list = new PageList<Integer>();
		for (int i = 0; i < n; i++) list.add(i);
		return list;
	}

	private static List<Integer> range(int from, int to)
	{
		List<Integer> r = new ArrayList<Integer>();
		for (int i = from; i < to; i++) r.add(i);
		return r;
	}

	@Test
	public void firstPageThenNextGivesPageOneAndSoOnUntilTheEnd()
	{
		PageList<Integer> list = numbers(45);
		list.setPageSize(20);
		assertEquals(range(0, 20), list.items(0, 20));
		assertTrue(list.hasMorePages(20));
		assertEquals(range(20, 40), list.next());
		assertTrue(list.hasMorePages(20));
		assertEquals(range(40, 45), list.next());
		assertFalse(list.hasMorePages(20));
	}

	@Test
	public void removingAShownItemDoesNotSkipTheFirstOfTheNextPage()
	{
		PageList<Integer> list = numbers(30);
		list.setPageSize(20);
		list.items(0, 20);
		list.remove(Integer.valueOf(5));
		assertEquals(range(20, 30), list.next());
		assertFalse(list.hasMorePages(20));
	}

	@Test
	public void daysWording()
	{
		long now = System.currentTimeMillis();
		assertEquals("today", Days.getDaysString(null, now, Locale.US));
		assertEquals("yesterday", Days.getDaysString(null, now - DAY, Locale.US));
		assertEquals("3 days ago", Days.getDaysString(null, now - 3 * DAY, Locale.US));
		long old = now - 40 * DAY;
		assertEquals(new SimpleDateFormat("MMMMM dd, yyyy", Locale.US).format(new Date(old)),
				Days.getDaysString(null, old, Locale.US, 30L, "MMMMM dd, yyyy"));
		assertEquals("40 days ago", Days.getDaysString(null, old, Locale.US));
	}
}
