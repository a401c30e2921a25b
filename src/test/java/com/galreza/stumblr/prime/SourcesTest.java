package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.net.MobilePhoto;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The other picture sources (J56-J61): the image-board, Imgur, subreddit and Instagram screens,
 * each paging as the grid is scrolled to its end, and the favorites of every kind reopening
 * their screen from the home screen's shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest
{
	/**
	 * Runs before every test, so each one starts with StandIn.server() called and its base address
	 * available.
	 */
	@Before
	public void server() throws Exception
	{
		StandIn.server();
	}

	/** J56, J57: a board's posts page by page (also when its first page is cached); a tag search opens the tag's screen. */
	@Test
	public void boardAndTag()
	{
		for ( int visit = 0; visit < 2; visit++ )
		{
			ViewBooru board = Robolectric.buildActivity(ViewBooru.class, new Intent().putExtra("source", "behoimi.org")).setup().get();
			StandIn.settle();
			GridView grid = (GridView) board.findViewById(R.id.gridview);
			assertEquals("behoimi.org", text(board, R.id.title));
			// the board's 13 posts come 10 a page; the two not rated safe are left out
			scrollToEnd(grid);
			// The message names the pass, so a failure shows whether the fresh or the cached first
			// page went wrong.
			assertEquals("visit " + visit, 11, grid.getCount());
			// Positions 0 and 10 are the two ends of the eleven, so this checks the order across
			// the page break.
			assertEquals(4107, postId(grid, 0));
			assertEquals(4090, postId(grid, 10));
			for ( int i = 0; i < grid.getCount(); i++ )
			{
				// These two ids are the posts not rated safe, and they must appear nowhere in the
				// grid.
				assertTrue(postId(grid, i) != 4104 && postId(grid, i) != 4102);
			}
		}

		// another board holds posts of its own: six watercolours
		ViewBooru other = Robolectric.buildActivity(ViewBooru.class, new Intent().putExtra("source", "yande.re")).setup().get();
		StandIn.settle();
		// Counted without scrolling: six posts fit within one page of ten.
		assertEquals(6, ((GridView) other.findViewById(R.id.gridview)).getCount());

		ViewBooru board = Robolectric.buildActivity(ViewBooru.class, new Intent().putExtra("source", "behoimi.org")).setup().get();
		StandIn.settle();
		((TextView) board.findViewById(R.id.searchTermField)).setText("watercolor");
		board.findViewById(R.id.searchbutton).performClick();
		// Robolectric records the started intent instead of opening the screen, so the tag screen
		// is built from this intent below.
		Intent intent = shadowOf(board).getNextStartedActivity();
		assertEquals(ViewBooruTag.class.getName(), intent.getComponent().getClassName());

		ViewBooruTag tag = Robolectric.buildActivity(ViewBooruTag.class, intent).setup().get();
		StandIn.settle();
		assertEquals("watercolor", text(tag, R.id.title));
		GridView grid = (GridView) tag.findViewById(R.id.gridview);
		assertEquals(6, grid.getCount());
		for ( int i = 0; i < grid.getCount(); i++ )
		{
			// Every cell must carry the searched tag, not just the count of six.
			assertTrue(((MobilePhoto) grid.getItemAtPosition(i)).getTags().contains("watercolor"));
		}
	}

	/** J58, J59: an Imgur section page by page, and a subreddit opened from it, page by page. */
	@Test
	public void imgurAndSubreddit()
	{
		ViewImgur imgur = Robolectric.buildActivity(ViewImgur.class, new Intent().putExtra("source", "hot")).setup().get();
		StandIn.settle();
		assertEquals("Imgur: hot", text(imgur, R.id.title));
		GridView grid = (GridView) imgur.findViewById(R.id.gridview);
		// One page before any scrolling; scrolling to the end adds the next.
		assertEquals(10, grid.getCount());
		scrollToEnd(grid);
		// the section's eleventh image, on its page 1, follows
		assertEquals(11, grid.getCount());
		// Position 10 is the eleventh image, the first one from the second page.
		assertTrue(((MobilePhoto) grid.getItemAtPosition(10)).getOriginalUrl().contains("hT1aa11"));

		((TextView) imgur.findViewById(R.id.searchTermField)).setText("pics");
		imgur.findViewById(R.id.searchbutton).performClick();
		Intent intent = shadowOf(imgur).getNextStartedActivity();
		assertEquals(ViewSubreddit.class.getName(), intent.getComponent().getClassName());

		ViewSubreddit subreddit = Robolectric.buildActivity(ViewSubreddit.class, intent).setup().get();
		StandIn.settle();
		assertEquals("pics", text(subreddit, R.id.title));
		grid = (GridView) subreddit.findViewById(R.id.gridview);
		assertEquals(10, grid.getCount());
		scrollToEnd(grid);
		assertEquals(11, grid.getCount());
	}

	/** J60, J61: Instagram's popular media, and a tag opened from there, paged by its next URL. */
	@Test
	public void instagramAndTag()
	{
		ViewInstagram instagram = Robolectric.buildActivity(ViewInstagram.class, new Intent().putExtra("source", "popular")).setup().get();
		StandIn.settle();
		assertEquals("Instagram: popular", text(instagram, R.id.title));
		GridView grid = (GridView) instagram.findViewById(R.id.gridview);
		// the ten most liked media, less the one video
		assertEquals(9, grid.getCount());
		// Position 0 must be the most liked of the nine.
		assertTrue(((MobilePhoto) grid.getItemAtPosition(0)).getOriginalUrl().contains("ig9002"));

		((TextView) instagram.findViewById(R.id.searchTermField)).setText("sunset");
		instagram.findViewById(R.id.searchbutton).performClick();
		Intent intent = shadowOf(instagram).getNextStartedActivity();
		assertEquals(ViewInstagramTag.class.getName(), intent.getComponent().getClassName());

		ViewInstagramTag tag = Robolectric.buildActivity(ViewInstagramTag.class, intent).setup().get();
		StandIn.settle();
		assertEquals("sunset", text(tag, R.id.title));
		grid = (GridView) tag.findViewById(R.id.gridview);
		// Nine on the first page, and the tag's tenth comes only after scrolling.
		assertEquals(9, grid.getCount());
		scrollToEnd(grid);
		// the last one follows, once: the end of the tag asks for nothing more
		assertEquals(10, grid.getCount());
		assertTrue(((MobilePhoto) grid.getItemAtPosition(9)).getOriginalUrl().contains("ig9001"));
	}

	/**
	 * Every kind of favorite, set on its screen, shows on the home screen's shortcuts page and
	 * reopens the same screen, which shows it as bookmarked.
	 */
	@Test
	public void favoritesReopenFromShortcuts() throws Exception
	{
		User user = new User();
		user.setId(203);
		user.setFullname("Aiko Moriyama");
		user.setUsername("saltandstone");
		// The order here must match the titles below, because the two arrays are paired by index.
		Activity[] screens = {
				Robolectric.buildActivity(ViewBooruTag.class, new Intent().putExtra("tag", "cloud").putExtra("server", "http://ichijou.org").putExtra("title", "ichijou.org")).setup().get(),
				Robolectric.buildActivity(ViewSubreddit.class, new Intent().putExtra("subreddit", "aww")).setup().get(),
				Robolectric.buildActivity(ViewInstagramTag.class, new Intent().putExtra("tag", "cat")).setup().get(),
				Robolectric.buildActivity(SearchStream.class, new Intent().putExtra("term", "Travel").putExtra("userid", -100)).setup().get(),
				Robolectric.buildActivity(UserStream.class, new Intent().putExtra("user", Service500.instance.toString(user))).setup().get() };
		String[] titles = { "cloud", "aww", "cat", "Travel", "Aiko Moriyama" };
		for ( Activity screen : screens )
		{
			// Lets each screen finish loading before its bookmark label is read, since all five
			// were built before the loop.
			StandIn.settle();
			assertEquals("Bookmark", text(screen, R.id.bookmark));
			// Clicking changes the label from "Bookmark" to "Bookmarked", which shows the favorite
			// was stored.
			screen.findViewById(R.id.bookmark).performClick();
			StandIn.settle();
			assertEquals("Bookmarked", text(screen, R.id.bookmark));
		}

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.settle();
		// Switches the home screen to its shortcuts page before the list is looked up.
		main.showBookmarks();
		StandIn.settle();
		ExpandableListView shortcuts = (ExpandableListView) main.findViewById(R.id.shortcuts);
		assertNotNull(shortcuts);
		List<String> reopened = new ArrayList<String>();
		// All five favorites must sit in group 0, one child each.
		int children = shortcuts.getExpandableListAdapter().getChildrenCount(0);
		assertEquals(screens.length, children);
		for ( int i = 0; i < children; i++ )
		{
			// performItemClick takes a flat list position, not a child index, so the packed child
			// position is converted first.
			int flat = shortcuts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, i));
			shortcuts.performItemClick(null, flat, shortcuts.getExpandableListAdapter().getChildId(0, i));
			Intent intent = shadowOf(main).getNextStartedActivity();
			// Opens whichever screen the shortcut asked for; asSubclass throws if the named class
			// is not an Activity.
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			StandIn.settle();
			assertEquals(screen.getClass().getSimpleName(), "Bookmarked", text(screen, R.id.bookmark));
			reopened.add(screen.getClass().getSimpleName() + ":" + text(screen, R.id.title));
		}
		// Each screen and title pair must have come back, in whatever order the shortcuts are
		// listed.
		for ( int i = 0; i < screens.length; i++ )
		{
			assertTrue(reopened.toString(), reopened.contains(screens[i].getClass().getSimpleName() + ":" + titles[i]));
		}
	}

	/** J56, J57, J59, J61: a screen stopped while its page is still coming (another screen opened) shows that page on return. */
	@Test
	public void aPageThatArrivesWhileStoppedIsShownOnReturn()
	{
		// Controllers rather than built activities, so each lifecycle step can be driven by hand.
		List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
		screens.add(Robolectric.buildActivity(ViewBooru.class, new Intent().putExtra("source", "yande.re")));
		screens.add(Robolectric.buildActivity(ViewBooruTag.class, new Intent().putExtra("tag", "watercolor").putExtra("server", "http://behoimi.org").putExtra("title", "behoimi.org")));
		screens.add(Robolectric.buildActivity(ViewSubreddit.class, new Intent().putExtra("subreddit", "pics")));
		screens.add(Robolectric.buildActivity(ViewInstagramTag.class, new Intent().putExtra("tag", "sunset")));
		for ( ActivityController<? extends Activity> screen : screens )
		{
			// not yet drawn: nothing has run the main looper
			screen.create().start().postCreate(null).resume().pause().stop();
			// The page comes in here, while the screen is stopped.
			StandIn.settle();
			// Coming back must show the page that arrived during the stop, without loading it
			// again.
			screen.restart().resume().visible();
			StandIn.settle();
			assertTrue(screen.get().getClass().getSimpleName(), ((GridView) screen.get().findViewById(R.id.gridview)).getCount() > 0);
		}
	}

	/** J57, J59, J61: a long press on the title loads the first page again in place of the grid, and favorites nothing. */
	@Test
	public void aLongPressOnTheTitleLoadsTheFirstPageAgain()
	{
		Activity[] screens = {
				Robolectric.buildActivity(ViewBooruTag.class, new Intent().putExtra("tag", "watercolor").putExtra("server", "http://behoimi.org").putExtra("title", "behoimi.org")).setup().get(),
				Robolectric.buildActivity(ViewSubreddit.class, new Intent().putExtra("subreddit", "pics")).setup().get(),
				Robolectric.buildActivity(ViewInstagramTag.class, new Intent().putExtra("tag", "sunset")).setup().get() };
		for ( Activity screen : screens )
		{
			StandIn.settle();
			GridView grid = (GridView) screen.findViewById(R.id.gridview);
			// The size of the first page alone, before scrolling adds more.
			int first = grid.getCount();
			scrollToEnd(grid);
			// a while later: the pages are no longer cached
			CacheHelper.NETWORK.clear();
			longPress(screen.findViewById(R.id.title));
			String name = screen.getClass().getSimpleName();
			// Back to the first page's size: the scrolled pages are replaced, not kept in front of
			// it.
			assertEquals(name, first, grid.getCount());
			// The long press must leave the favorite unset.
			assertEquals(name, "Bookmark", text(screen, R.id.bookmark));
		}
	}

	/** Holds a finger on the view past the long-press time, then lifts it. */
	static void longPress(View view)
	{
		long down = SystemClock.uptimeMillis();
		// The touch falls at (1, 1), inside the view's bounds.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Moves the main looper's clock past the long-press timeout, with 200 ms to spare; a 500
		// ms timeout moves it 700 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		// The same down time ties the lift to the press.
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		StandIn.settle();
	}

	/** Shows the grid's last cell, as a fling to the bottom does, and lets the next page arrive. */
	static void scrollToEnd(GridView grid)
	{
		// Selecting the last cell scrolls the grid to its end, which is what asks for the next
		// page.
		grid.setSelection(grid.getCount() - 1);
		StandIn.settle();
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int postId(AdapterView<?> grid, int position)
	{
		String url = ((MobilePhoto) grid.getItemAtPosition(position)).getOriginalUrl();
		// Keeps the digits between the last hyphen and ".jpg" at the end, so "...-4107.jpg" gives
		// 4107; a URL without that ending is left whole and parseInt throws.
		return Integer.parseInt(url.replaceFirst(".*-(\\d+)\\.jpg$", "$1"));
	}
}
