package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.galroto.px.Photo500;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.net.Hosts;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Search screen (J45-J55): its tabs as the settings allow, its bookmark, and each tab loading
 * from the stand-in, paging, and opening the right viewer in the right mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTabsTest
{
	private Search search;

	@Before
	public void server() throws Exception
	{
		// another class may have pointed the property elsewhere; the shared server stays
		System.setProperty(Hosts.PROPERTY, StandIn.server().base());
	}

	@Test
	public void tabsFollowTheSettings()
	{
		assertEquals(Arrays.asList("web", "tumblr", "brilliance", "instagram", "flickr"), tabs(open("sunset")));

		settings().putBoolean("search.cloudsearch", false).putBoolean("search.cloudfilter", false).putBoolean("plugins.imageboards.safe", false).commit();
		assertEquals(Arrays.asList("tumblr", "blogs", "brilliance", "instagram", "flickr", "imgur", "moniker", "booru", "deviantart"), tabs(open("sunset")));

		settings().putBoolean("plugins.imageboards.safe", true).commit();
		assertEquals(Arrays.asList("tumblr", "blogs", "brilliance", "instagram", "flickr", "imgur", "moniker", "deviantart"), tabs(open("sunset")));

		settings().putBoolean("plugins.imageboards", false).commit();
		assertEquals(Arrays.asList("tumblr", "blogs", "brilliance", "instagram", "flickr", "imgur", "moniker"), tabs(open("sunset")));
	}

	@Test
	public void bookmarkTogglesTheSearch() throws Exception
	{
		open("harbour lights");
		TextView bookmark = (TextView) search.findViewById(R.id.bookmark);
		assertEquals(search.getString(R.string.bookmark), bookmark.getText().toString());

		bookmark.performClick();
		settle(() -> search.getString(R.string.bookmarked).equals(bookmark.getText().toString()));
		FavoriteRecord record = FavoriteRecord.get(FavoriteRecord.getDao(search), "search", "harbour lights");
		assertNotNull(record);
		assertEquals("harbour lights", record.getTitle());
		assertEquals(search.getString(R.string.bookmarked), bookmark.getText().toString());

		// a new Search screen for the term shows it bookmarked; a tap there removes it
		open("harbour lights");
		TextView again = (TextView) search.findViewById(R.id.bookmark);
		assertEquals(search.getString(R.string.bookmarked), again.getText().toString());
		again.performClick();
		settle(() -> search.getString(R.string.bookmark).equals(again.getText().toString()));
		assertNull(FavoriteRecord.get(FavoriteRecord.getDao(search), "search", "harbour lights"));
		assertEquals(search.getString(R.string.bookmark), again.getText().toString());
	}

	@Test
	public void webTab()
	{
		GridView grid = tab(open("sunset"), "web");
		// the adult picture is filtered out, as the filter is on by default
		assertEquals(3, grid.getCount());
		Intent viewer = tap(grid, 0);
		assertViewer(viewer, ViewPhoto.class, 12);
		assertEquals("sunset", viewer.getBundleExtra("args").getString("tag"));

		// a term without pictures leaves it empty, with no error
		ShadowToast.reset();
		open("zebra crossing");
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tumblrTagsTab()
	{
		GridView grid = tab(open("watercolour"), "tumblr");
		assertEquals(10, grid.getCount());
		Intent viewer = tap(grid, 2);
		assertViewer(viewer, ViewPhoto.class, 5);
		assertEquals("watercolour", viewer.getBundleExtra("args").getString("tag"));
		scrollToEnd(grid);
		assertEquals(11, grid.getCount());
	}

	@Test
	public void tumblrTagsTabRetriesShorterTags()
	{
		// no post has the tag "watercolour studies"; the tab falls back to "watercolour"
		GridView grid = tab(open("watercolour studies"), "tumblr");
		assertEquals(10, grid.getCount());
		assertTrue(Arrays.asList(((MobilePhoto) grid.getItemAtPosition(0)).getPost().getTags()).contains("watercolour"));
	}

	@Test
	public void px500Tab()
	{
		// most of the photos say "the": the first page is full, the next ones follow
		GridView grid = tab(open("the"), "brilliance");
		assertEquals(10, grid.getCount());
		scrollToEnd(grid);
		assertTrue(grid.getCount() > 10);
		Set<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < grid.getCount(); i++)
			assertTrue(ids.add(((Photo500) grid.getItemAtPosition(i)).getId()));
		Intent viewer = tap(grid, 12);
		assertViewer(viewer, Gallery.class, 0);
		assertEquals(12, viewer.getIntExtra("position", -1));
		Bundle args = viewer.getBundleExtra("args");
		assertEquals("the", args.getString("term"));
		assertEquals(-1, args.getInt("userid"));
	}

	@Test
	public void flickrTab()
	{
		GridView grid = tab(open("sunset"), "flickr");
		// safe search leaves out the restricted photo: 11 photos, 10 a page
		assertEquals(10, grid.getCount());
		Intent viewer = tap(grid, 0);
		assertViewer(viewer, ViewPhoto.class, 14);
		// the viewer pages from Flickr too
		assertEquals(11, pageViewer(viewer));
		// the same search again comes from the cache, and still pages
		grid = tab(open("sunset"), "flickr");
		assertEquals(10, grid.getCount());
		scrollToEnd(grid);
		assertEquals(11, grid.getCount());
	}

	@Test
	public void imgurTab()
	{
		settings().putBoolean("search.cloudfilter", false).commit();
		GridView grid = tab(open("pics"), "imgur");
		// the tab searches Imgur's gallery of the subreddit named by the term: 11 images, 10 a page
		assertEquals(10, grid.getCount());
		Intent viewer = tap(grid, 0);
		assertViewer(viewer, ViewPhoto.class, 9);
		assertEquals(11, pageViewer(viewer));
		grid = tab(open("pics"), "imgur");
		assertEquals(10, grid.getCount());
		scrollToEnd(grid);
		assertEquals(11, grid.getCount());
	}

	@Test
	public void instagramTab()
	{
		GridView grid = tab(open("sunset"), "instagram");
		// ten media on the first page, one of them a video, which is left out
		assertEquals(9, grid.getCount());
		Intent viewer = tap(grid, 8);
		assertViewer(viewer, ViewPhoto.class, 11);
		assertEquals("sunset", viewer.getBundleExtra("args").getString("tag"));
		// the same search again: the cached first page goes on to the next, the last, once
		grid = tab(open("sunset"), "instagram");
		assertEquals(9, grid.getCount());
		scrollToEnd(grid);
		assertEquals(10, grid.getCount());
		assertTrue(((MobilePhoto) grid.getItemAtPosition(9)).getOriginalUrl().contains("ig9001"));
	}

	@Test
	public void imageBoardTab()
	{
		settings().putBoolean("search.cloudfilter", false).putBoolean("plugins.imageboards.safe", false).commit();
		GridView grid = tab(open("scenery"), "booru");
		assertEquals(4, grid.getCount());
		Intent viewer = tap(grid, 1);
		assertViewer(viewer, ViewPhoto.class, 7);
		Bundle args = viewer.getBundleExtra("args");
		assertEquals("scenery", args.getString("tag"));
		assertEquals("http://sonohara.donmai.us", args.getString("server"));
	}

	@Test
	public void deviantArtTab()
	{
		settings().putBoolean("search.cloudfilter", false).commit();
		GridView grid = tab(open("sunset"), "deviantart");
		assertEquals(2, grid.getCount());
		Intent viewer = tap(grid, 1);
		assertViewer(viewer, ViewPhoto.class, 13);
		assertEquals("sunset", viewer.getBundleExtra("args").getString("tag"));
	}

	@Test
	public void blogsTab()
	{
		settings().putBoolean("search.cloudfilter", false).commit();
		GridView grid = tab(open("sunset"), "blogs");
		// the web pages name alice, bob and carol's blogs; each has more than three posts
		assertEquals(3, grid.getCount());
		Intent viewer = tap(grid, 0);
		assertViewer(viewer, ViewBlog.class, -1);
		assertTrue(viewer.getStringExtra("blog").contains(".tumblr.com"));
	}

	@Test
	public void blogSearchTab()
	{
		settings().putBoolean("search.cloudfilter", false).commit();
		GridView grid = tab(open("sunset"), "moniker");
		// the blog search finds the blogs about sunsets: alice's and bob's
		assertEquals(2, grid.getCount());
		Intent viewer = tap(grid, 1);
		assertViewer(viewer, ViewBlog.class, -1);
		assertTrue(viewer.getStringExtra("blog").contains("tumblr.com"));
	}

	// ---- helpers

	private static SharedPreferences.Editor settings()
	{
		return Session.getSettings(RuntimeEnvironment.getApplication()).edit();
	}

	/** Starts the Search screen as MainActivity does, with the term. */
	private Search open(String term)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Search.class).putExtra("term", term);
		search = Robolectric.buildActivity(Search.class, intent).setup().get();
		StandIn.settle();
		return search;
	}

	private static List<String> tabs(Search search)
	{
		ViewPager pager = (ViewPager) search.findViewById(R.id.viewpager);
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			tabs.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
		return tabs;
	}

	/** Swipes to the tab of that title and returns its grid once loaded. */
	private static GridView tab(Search search, String title)
	{
		ViewPager pager = (ViewPager) search.findViewById(R.id.viewpager);
		int index = tabs(search).indexOf(title);
		assertTrue(title, index >= 0);
		pager.setCurrentItem(index);
		StandIn.settle();
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
		SearchFragment fragment = (SearchFragment) adapter.instantiateItem(pager, index);
		GridView grid = (GridView) fragment.getView().findViewById(R.id.gridview);
		settle(() -> grid.getCount() > 0);
		return grid;
	}

	private static void scrollToEnd(GridView grid)
	{
		int count = grid.getCount();
		grid.setSelection(count - 1);
		settle(() -> grid.getCount() > count);
	}

	/**
	 * Lets the background work finish, again until the condition holds (for up to 10 s): a task
	 * just handed to a new worker thread may not show as running yet.
	 */
	private static void settle(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		StandIn.settle();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				return;
			}
			StandIn.settle();
		}
	}

	/** Taps the cell at that position and returns the Intent it started. */
	private Intent tap(GridView grid, int position)
	{
		if (position < grid.getFirstVisiblePosition() || position > grid.getLastVisiblePosition())
		{
			grid.setSelection(position);
			StandIn.settle();
		}
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, grid.getItemIdAtPosition(position));
		Intent next = shadowOf(search).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static void assertViewer(Intent intent, Class<?> viewer, int mode)
	{
		assertEquals(viewer.getName(), intent.getComponent().getClassName());
		if (mode >= 0) assertEquals(mode, intent.getIntExtra("mode", -1));
	}

	/** Opens the photo viewer with that Intent, swipes to the last photo and returns the count then. */
	private static int pageViewer(Intent intent)
	{
		ViewPhoto viewer = Robolectric.buildActivity(ViewPhoto.class, intent).setup().get();
		StandIn.settle();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.fragmentpager);
		int count = pager.getAdapter().getCount();
		pager.setCurrentItem(count - 1);
		settle(() -> pager.getAdapter().getCount() > count);
		return pager.getAdapter().getCount();
	}
}
