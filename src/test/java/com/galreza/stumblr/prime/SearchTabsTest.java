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
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The Search screen (J45-J55): its tabs as the settings allow, its bookmark, and each tab loading
 * from the stand-in, paging, and opening the right viewer in the right mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTabsTest
{
	/**
	 * This is the latest Search opened. tap(), assertRefreshed() and host() act on it, so open()
	 * or its like must run first.
	 */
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
		// These are the default settings.
		assertEquals(Arrays.asList("web", "tumblr", "brilliance", "instagram", "flickr"), tabs(open("sunset")));

		// With all three switches off there are 9 tabs. Each later step shows which tab a switch
		// removes: the safe switch hides "booru", and plugins.imageboards hides "deviantart" too.
		// commit() makes each change visible to the next open().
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
		// Saving the bookmark runs off the main thread, so wait for the label to change.
		settle(() -> search.getString(R.string.bookmarked).equals(bookmark.getText().toString()));
		// Bookmarked searches are kept under the type "search" with the term as the name.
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
		assertRefreshed(grid, "web", 3);

		// a term without pictures leaves it empty, with no error
		ShadowToast.reset();
		open("zebra crossing");
		// A null toast means no error was shown.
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
		// The second page adds one: 10 + 1.
		assertEquals(11, grid.getCount());
		assertRefreshed(grid, "tumblr", 10);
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
		// This is a full first page of 10.
		assertEquals(10, grid.getCount());
		scrollToEnd(grid);
		assertTrue(grid.getCount() > 10);
		Set<Integer> ids = new HashSet<Integer>();
		// Each id must be new, so pages that overlap would fail here.
		for (int i = 0; i < grid.getCount(); i++)
			assertTrue(ids.add(((Photo500) grid.getItemAtPosition(i)).getId()));
		// Position 12 is past the first page; tap() scrolls there first.
		Intent viewer = tap(grid, 12);
		assertViewer(viewer, Gallery.class, 0);
		// The Gallery gets the tapped index as its position.
		assertEquals(12, viewer.getIntExtra("position", -1));
		Bundle args = viewer.getBundleExtra("args");
		assertEquals("the", args.getString("term"));
		// A search stream passes userid -1, where a category stream passes -100.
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
		// The cached first page gives the same 10 and still pages to 11.
		assertEquals(10, grid.getCount());
		scrollToEnd(grid);
		assertEquals(11, grid.getCount());
		assertRefreshed(grid, "flickr", 10);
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
		assertRefreshed(grid, "imgur", 10);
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
		// A cached first page leads to one more page only: 9 + 1 = 10.
		assertEquals(10, grid.getCount());
		// Item 9 is the one from that last page.
		assertTrue(((MobilePhoto) grid.getItemAtPosition(9)).getOriginalUrl().contains("ig9001"));
		assertRefreshed(grid, "instagram", 9);
	}

	@Test
	public void imageBoardTab()
	{
		// The "booru" tab needs both the cloud filter and the safe switch off.
		settings().putBoolean("search.cloudfilter", false).putBoolean("plugins.imageboards.safe", false).commit();
		GridView grid = tab(open("scenery"), "booru");
		assertEquals(4, grid.getCount());
		Intent viewer = tap(grid, 1);
		assertViewer(viewer, ViewPhoto.class, 7);
		Bundle args = viewer.getBundleExtra("args");
		assertEquals("scenery", args.getString("tag"));
		// The board's host travels with the Intent.
		assertEquals("http://sonohara.donmai.us", args.getString("server"));
		assertRefreshed(grid, "booru", 4);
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
		assertRefreshed(grid, "deviantart", 2);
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

	@Test
	public void pageFetchedWhileStoppedIsShownOnReturn()
	{
		// the web tab's first page and the blogs tab's finds are still on their way when the
		// screen stops
		settings().putBoolean("search.cloudfilter", false).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Search.class).putExtra("term", "pier");
		ActivityController<Search> controller = Robolectric.buildActivity(Search.class, intent).setup();
		search = controller.get();
		((ViewPager) search.findViewById(R.id.viewpager)).setCurrentItem(1);
		// Stopping before settling makes the results arrive while the screen is stopped.
		controller.pause().stop();
		StandIn.settle();
		controller.restart().resume();
		// Each grid shows the one item fetched while stopped.
		assertEquals(1, grid(search, "web").getCount());
		assertEquals(1, grid(search, "blogs").getCount());

		// the Imgur gallery search (hosted here, as no tab names it): a page asked for by
		// scrolling arrives while the screen is stopped; its preview opens in the gallery's mode
		SearchImgurFragment gallery = host(new SearchImgurFragment(), "hot");
		GridView grid = (GridView) gallery.getView().findViewById(R.id.gridview);
		assertEquals(10, grid.getCount());
		// Selection alone does not fire the scroll listener; the measure and layout below do.
		grid.setSelection(9);
		// the grid is laid out at once, so its scroll asks for the next page before the stop
		grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
		grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
		controller.pause().stop();
		StandIn.settle();
		controller.restart().resume();
		// The page may land only after resume, so wait for it.
		settle(() -> grid.getCount() > 10);
		assertEquals(11, grid.getCount());
		// Tapping opens the viewer in the gallery's mode, 8, not the mode another tab would use.
		assertViewer(tap(grid, 0), ViewPhoto.class, 8);
	}

	@Test
	public void retainedFragmentsKeepTheirResultsOnRotation()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Search.class).putExtra("term", "watercolour");
		ActivityController<Search> controller = Robolectric.buildActivity(Search.class, intent).setup();
		search = controller.get();
		host(new SearchTaggedFragment().initTerm("watercolour"), "tagged");
		SearchBlogFragment blogs = host(new SearchBlogFragment(), "blogs");
		blogs.setTerm("sunset");
		// Wait for both fragments, since either may finish first.
		settle(() -> count("tagged", R.id.gridview) == 10 && count("blogs", R.id.list) > 0);
		int found = count("blogs", R.id.list);
		assertTrue(found > 0);

		// recreate() destroys the activity and builds a new one, so search must be fetched again.
		controller.recreate();
		search = controller.get();
		StandIn.settle();
		assertEquals(10, count("tagged", R.id.gridview));
		// The counts must be the same after recreation.
		assertEquals(found, count("blogs", R.id.list));
	}

	// ---- helpers

	/** Adds the fragment to the current Search screen, over its content, with the term as its tag. */
	private <F extends android.support.v4.app.Fragment> F host(F fragment, String term)
	{
		Bundle args = new Bundle();
		args.putString("term", term);
		// A fragment that already has arguments keeps them; only the others get the term.
		if (fragment.getArguments() == null) fragment.setArguments(args);
		// The tag lets count() find the fragment again after recreation.
		search.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, term).commit();
		StandIn.settle();
		return fragment;
	}

	private int count(String tag, int list)
	{
		android.support.v4.app.Fragment fragment = search.getSupportFragmentManager().findFragmentByTag(tag);
		return ((android.widget.AdapterView<?>) fragment.getView().findViewById(list)).getAdapter().getCount();
	}

	/**
	 * Long-presses the title for the tab's fragment (from the top of its grid) and checks that it
	 * starts over: its first page alone, from the same first photo.
	 */
	private void assertRefreshed(GridView grid, String title, int firstPage)
	{
		String top = ((MobilePhoto) grid.getItemAtPosition(0)).getOriginalUrl();
		// The refresh is started from the top of the grid.
		grid.setSelection(0);
		StandIn.settle();
		((View.OnLongClickListener) fragment(search, title)).onLongClick(search.findViewById(R.id.title));
		// Wait until only the first page is left.
		settle(() -> grid.getCount() == firstPage);
		assertEquals(title, firstPage, grid.getCount());
		assertEquals(title, top, ((MobilePhoto) grid.getItemAtPosition(0)).getOriginalUrl());
	}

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
		// Check the tab exists first, so a missing tab fails with its title rather than with
		// setCurrentItem(-1).
		int index = tabs(search).indexOf(title);
		assertTrue(title, index >= 0);
		pager.setCurrentItem(index);
		StandIn.settle();
		GridView grid = grid(search, title);
		// Wait until at least one item shows, for up to 10 s.
		settle(() -> grid.getCount() > 0);
		return grid;
	}

	private static SearchFragment fragment(Search search, String title)
	{
		ViewPager pager = (ViewPager) search.findViewById(R.id.viewpager);
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
		// This returns the fragment already made for that position; it does not create a second
		// one.
		return (SearchFragment) adapter.instantiateItem(pager, tabs(search).indexOf(title));
	}

	private static GridView grid(Search search, String title)
	{
		return (GridView) fragment(search, title).getView().findViewById(R.id.gridview);
	}

	private static void scrollToEnd(GridView grid)
	{
		int count = grid.getCount();
		grid.setSelection(count - 1);
		// If no further page comes, this returns after 10 s and the caller's count check fails.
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
		// The condition is checked after each settle. Giving up leaves the outcome to the caller's
		// assertion.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				// On interruption this returns at once; the caller's assertion decides.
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
		// The grid's children are only the cells on screen, so the child index is position minus
		// the first visible position.
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, grid.getItemIdAtPosition(position));
		Intent next = shadowOf(search).getNextStartedActivity();
		// A tap that starts nothing fails here rather than later with a NullPointerException.
		assertNotNull(next);
		return next;
	}

	private static void assertViewer(Intent intent, Class<?> viewer, int mode)
	{
		assertEquals(viewer.getName(), intent.getComponent().getClassName());
		// A negative mode skips the check, for viewers started without one, such as ViewBlog.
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
		// Swiping to the last page should fetch more; wait for the count to grow.
		settle(() -> pager.getAdapter().getCount() > count);
		return pager.getAdapter().getCount();
	}
}
