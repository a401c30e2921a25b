/*
 * Robolectric tests of view helpers: a PageList where items(0, size) shows the first page and each
 * next() returns the following one, even after a shown item is removed; Days wording for recent
 * and old times; SmartTextView weave and transform; recycling a ValueletAdapter row; and a
 * CloudMobileBlog built from an empty search response. Each test builds its own objects, so the
 * tests share no state.
 */
package com.galreza.stumblr.view.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galroto.search.R;
import com.galroto.search.SearchResponse;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.Valuelet;
import com.galreza.stumblr.util.ValueletAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Paging a seed's blogs (ViewSeed shows page 0, then each "more" shows the next page), the
 * day wording of list rows, woven text, Valuelet rows and a web search blog without hits.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewUtilRulesTest
{
	/**
	 * The 1000L makes the product long, so 40 * DAY (3,456,000,000 ms) does not overflow int.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Each item equals its index, so an expected page can be written with range.
	 */
	private static PageList<Integer> numbers(int n)
	{
		PageList<Integer> list = new PageList<Integer>();
		for (int i = 0; i < n; i++) list.add(i);
		return list;
	}

	/**
	 * From inclusive to exclusive, the shape in which pages are compared.
	 */
	private static List<Integer> range(int from, int to)
	{
		List<Integer> r = new ArrayList<Integer>();
		for (int i = from; i < to; i++) r.add(i);
		return r;
	}

	@Test
	public void firstPageThenNextGivesPageOneAndSoOnUntilTheEnd()
	{
		// 45 items at 20 a page give pages of 20, 20 and 5, and hasMorePages turns false only
		// after the third.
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
		// Item 5 of the shown first page is removed before next(), yet the second page must still
		// begin at 20; taking index 20 of the shortened list would give 21 and skip 20.
		list.items(0, 20);
		list.remove(Integer.valueOf(5));
		assertEquals(range(20, 30), list.next());
		assertFalse(list.hasMorePages(20));
	}

	@Test
	public void daysWording()
	{
		// now is read once so every case is measured from the same instant.
		long now = System.currentTimeMillis();
		assertEquals("today", Days.getDaysString(null, now, Locale.US));
		assertEquals("yesterday", Days.getDaysString(null, now - DAY, Locale.US));
		assertEquals("3 days ago", Days.getDaysString(null, now - 3 * DAY, Locale.US));
		// With a 30-day limit and a pattern, 40 days back is shown as a date; the three-argument
		// call still says 40 days ago.
		long old = now - 40 * DAY;
		assertEquals(new SimpleDateFormat("MMMMM dd, yyyy", Locale.US).format(new Date(old)),
				Days.getDaysString(null, old, Locale.US, 30L, "MMMMM dd, yyyy"));
		assertEquals("40 days ago", Days.getDaysString(null, old, Locale.US));
	}

	@Test
	public void weaveAndTransformApplyToTheTextAsSetOnlyOnce()
	{
		// Removing the weave gives ABC, so weave and transform are applied afresh to the text as
		// set, not on top of an earlier result.
		SmartTextView view = new SmartTextView(RuntimeEnvironment.getApplication());
		view.setText("abc");
		view.setWeave(".");
		view.setTransform("uppercase");
		assertEquals("A.B.C", view.getText().toString());
		view.setWeave(null);
		assertEquals("ABC", view.getText().toString());
	}

	@Test
	public void aRecycledValueletRowShowsOnlyTheNewItem()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The image and first ids are what the adapter looks up in a recycled row.
		LinearLayout row = new LinearLayout(context);
		ImageView image = new ImageView(context);
		image.setId(R.id.image);
		TextView first = new TextView(context);
		first.setId(R.id.first);
		row.addView(image);
		row.addView(first);
		ValueletAdapter adapter = new ValueletAdapter(context, 0, 10, 10, null);
		Valuelet before = new Valuelet();
		before.first = "Old title";
		Valuelet after = new Valuelet();
		after.imageResourceId = R.drawable.ic_launcher;
		adapter.add(before);
		adapter.add(after);
		// The same row serves position 0, then position 1; the second item has only an image, so
		// the old title's view must be hidden and the image set.
		adapter.getView(0, row, null);
		adapter.getView(1, row, null);
		assertNotNull(image.getDrawable());
		assertTrue(first.getVisibility() != View.VISIBLE);
	}

	@Test
	public void aWebSearchWithoutHitsMakesABlogWithoutPhotos() throws Exception
	{
		// The results array is empty, yet getImagePosts(20) still returns a first post, with zero
		// photos and no avatar URL.
		CloudMobileBlog blog = new CloudMobileBlog();
		blog.setSearchResponse(Session.getObjectMapper().readValue("{\"query\":{\"term\":\"none\"},\"bossresponse\":{\"responsecode\":200,"
				+ "\"searchResults\":{\"results\":[]}}}", SearchResponse.class));
		assertEquals(0, blog.getImagePosts(20)[0].getPhotos().length);
		assertNull(blog.getAvatarUrl());
	}
}
