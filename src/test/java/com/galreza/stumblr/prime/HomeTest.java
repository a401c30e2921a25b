/*
 * Robolectric tests that drive the launcher and the home screen the way a user would, then check
 * which screen opens next by reading the intent recorded on the activity's shadow. Each test
 * starts from setUp, which calls StandIn.server() and clears the static Session flags. Most tests
 * open the screen through start(), which goes through Splash, or through home(), which builds
 * MainActivity directly. StandIn.settle() is called before reading anything that background
 * loading fills in. Saved state such as preferences, history, bookmarks, favorites and suggestions
 * is written through the app's DAOs and Session before a screen is built, then read back
 * afterwards to check its effects.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.astrientlabs.jtumblr.Blog500;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SuggestionRecord;
import com.galreza.stumblr.net.Session;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start and the home screen (jobs J1-J10): the launcher to MainActivity with the intro, the
 * Today grid, the search box and its prefixes, the categories, the history and shortcuts pages,
 * the info drawer, the options menu and the dashboard on start.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	/**
	 * The application context, shared by the helpers and by every DAO and settings lookup below.
	 */
	private Application app;

	/**
	 * showIntro and showDashboard are static, so they outlive a single test in the same JVM. They
	 * are cleared here and again in tearDown, so one test's values never leak into the next.
	 */
	@Before
	public void setUp() throws Exception
	{
		StandIn.server();
		app = RuntimeEnvironment.getApplication();
		Session.showIntro = false;
		Session.showDashboard = false;
	}

	/**
	 * Undoes what loginAlice and link save, so the next test starts signed out and unlinked.
	 */
	@After
	public void tearDown()
	{
		Session.logout(app);
		Session.unlink(app);
		Session.showIntro = false;
		Session.showDashboard = false;
	}

	/** The launcher, followed to the screen it opens (MainActivity), once the start has settled. */
	private MainActivity start()
	{
		// setup() takes Splash through create, start and resume before the settle lets its
		// scheduled work run.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		StandIn.settle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The splash must forward to MainActivity and finish itself; anything else fails here,
		// before the home screen is built.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// MainActivity is built with the exact intent the splash sent, so any extras it carries
		// reach the home screen as they would on a device.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		StandIn.settle();
		return main;
	}

	/**
	 * Builds MainActivity without the splash, so no start-up forwarding or intro check runs first.
	 */
	private MainActivity home()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.settle();
		return main;
	}

	/**
	 * Each call takes one intent off the shadow's queue of started activities, and returns null
	 * when nothing new was started. Tests use that null to assert that no navigation happened.
	 */
	private static Intent next(android.app.Activity activity)
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Reads the explicit component's class name. It throws NullPointerException if the intent is
	 * null or has no component, which fails the test.
	 */
	private static String target(Intent intent)
	{
		return intent.getComponent().getClassName();
	}

	/**
	 * Saves a signed-in user with a name, token and secret. Tests call it before building screens
	 * that behave differently when signed in.
	 */
	private void loginAlice() throws Exception
	{
		User user = new User();
		user.setName("alice");
		user.setToken("alice-token");
		user.setSecret("alice-secret");
		Session.save(app, user);
	}

	/**
	 * Saves a DeviceRecord through Session's object mapper. After this the screens take the linked
	 * branch: publishing is offered, and the cloud menu item opens Sync.
	 */
	private void link() throws Exception
	{
		DeviceRecord device = new DeviceRecord();
		device.setId(1);
		device.setPassword("none");
		device.setUsername("nobody");
		Session.save(app, Session.getObjectMapper(), device);
	}

	@Test
	public void startShowsHomeWithTodayGridAndIntroOnce() throws Exception
	{
		MainActivity main = start();

		// J2: a fresh install shows the intro, titled with the version, once
		Dialog intro = ShadowDialog.getLatestDialog();
		assertNotNull(intro);
		assertTrue(intro.isShowing());
		// The expected title is the intro_title string formatted with Session.versionCode.
		assertEquals(app.getString(R.string.intro_title, Session.versionCode), ((TextView) intro.findViewById(R.id.maintitle)).getText().toString());
		assertTrue(((TextView) intro.findViewById(R.id.text)).getText().length() > 0);
		intro.findViewById(R.id.close).performClick();
		assertFalse(intro.isShowing());
		// With the dashboard off, closing the intro starts no activity.
		assertNull(next(main));
		// Closing the intro writes the current versionCode under "introshown". The second start at
		// the end of this test relies on that value.
		assertEquals(Session.versionCode, Session.getSettings(app).getInt("introshown", 0));

		// J3: the grid holds Tumblr blogs and 500px users; a tap opens ViewBlog or UserStream
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		int count = grid.getAdapter().getCount();
		assertTrue("grid " + count, count > 10);
		// blog and px hold the last index of each kind, and stay -1 if that kind never appears.
		int blog = -1;
		int px = -1;
		for ( int i = 0; i < count; i++ )
		{
			// Items are split by type alone: a Blob500 counts as a px item, and anything else
			// counts as a blog.
			if ( grid.getAdapter().getItem(i) instanceof Blog500 ) px = i;
			else blog = i;
		}
		assertTrue(blog != -1 && px != -1);
		// A null view and an id of 0 are passed, so only the position reaches the click listener.
		grid.performItemClick(null, blog, 0);
		Intent intent = next(main);
		assertEquals(ViewBlog.class.getName(), target(intent));
		assertNotNull(intent.getStringExtra("blog"));
		// Opening a blog from the grid must write exactly one history row.
		assertEquals(1, HistoryRecord.getDao(app).find("modified").getCount());
		grid.performItemClick(null, px, 0);
		intent = next(main);
		assertEquals(UserStream.class.getName(), target(intent));
		assertNotNull(intent.getStringExtra("user"));

		// a second start: the intro was shown for this version
		ShadowDialog.reset();
		start();
		Dialog again = ShadowDialog.getLatestDialog();
		// Passes whether no dialog was created or one was created but not shown.
		assertTrue(again == null || !again.isShowing());
	}

	@Test
	public void todayGridStillLoadingWhenTheUserLeavesIsFullOnReturn() throws Exception
	{
		// the daily load waits behind other background work, as on a busy phone
		final CountDownLatch busy = new CountDownLatch(1);
		// This Runnable blocks on the latch at the head of AsyncTask's serial executor. Tasks run
		// serially queue behind it, so the daily load cannot finish while the activity is in the
		// foreground.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					busy.await();
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// a blog is opened before the daily load has come in
		controller.pause().stop();
		// Releasing the latch lets the queued load run and deliver its result while the activity
		// is stopped.
		busy.countDown();
		StandIn.settle();
		// After restart and resume, the grid must show that late result rather than stay empty.
		controller.restart().resume();
		StandIn.settle();
		int count = ((GridView) controller.get().findViewById(R.id.gridview)).getAdapter().getCount();
		assertTrue("grid " + count, count > 10);
	}

	@Test
	public void startupMigratesBookmarksAndPurgesHistory() throws Exception
	{
		// Two bookmarks are stored in the old preferences store, as the migration expects to find
		// them.
		Session.getBookmarks(app).edit().putString("kittens", "Kitten Daily").putString("dave", "Dave's old maps").commit();
		// The history limit is 3 and five rows get modified times 1000 to 1004. The purge should
		// keep 1002 to 1004, which are blog2 to blog4.
		Session.getSettings(app).edit().putInt("history.maxrows", 3).commit();
		SimpleDAO<HistoryRecord> history = HistoryRecord.getDao(app);
		for ( int i = 0; i < 5; i++ )
		{
			HistoryRecord h = new HistoryRecord();
			h.setName("blog" + i);
			h.setTitle("Blog " + i);
			h.setModified(1000 + i);
			history.save(h);
		}

		start();

		SimpleDAO<BookmarkRecord> bookmarks = BookmarkRecord.getDao(app);
		// One default bookmark plus the two migrated ones gives the count of 3 checked below.
		assertNotNull(bookmarks.get("name", "appblog.example"));
		assertEquals("Kitten Daily", bookmarks.get("name", "kittens").getTitle());
		assertEquals("Dave's old maps", bookmarks.get("name", "dave").getTitle());
		assertEquals(3, bookmarks.find("name").getCount());
		// The read defaults to true, so false proves that the start wrote the flag.
		assertFalse(Session.getSettings(app).getBoolean("migratebookmarks", true));
		// the oldest two are gone
		Cursor c = history.find("modified asc");
		assertEquals(3, c.getCount());
		c.moveToFirst();
		// In ascending order the first survivor is blog2, because blog0 and blog1 were the oldest.
		assertEquals("blog2", c.getString(c.getColumnIndex("name")));
		c.close();

		// the migration runs once: a bookmark deleted afterwards stays deleted
		bookmarks.delete(bookmarks.get("name", "kittens").getLuid(), true);
		// The flag is now false, so this start must not migrate the deleted bookmark back.
		start();
		assertNull(bookmarks.get("name", "kittens"));
	}

	@Test
	public void searchBoxRoutesByPrefixAndKeepsSuggestions() throws Exception
	{
		MainActivity main = home();
		AutoCompleteTextView field = (AutoCompleteTextView) main.findViewById(R.id.searchTermField);
		// Each row holds the typed text, the expected activity, the extra's key and the extra's
		// value. The last row repeats the first, which the suggestion count below relies on.
		String[][] routes = {
				{ "#kittens", ViewTag.class.getName(), "tag", "kittens" },
				{ "*r pics", ViewSubreddit.class.getName(), "subreddit", "pics" },
				{ "*b yande.re", ViewBooru.class.getName(), "source", "yande.re" },
				{ "*bt blue_sky", ViewBooruTag.class.getName(), "tag", "blue_sky" },
				{ "night city", Search.class.getName(), "term", "night city" },
				{ "#kittens", ViewTag.class.getName(), "tag", "kittens" } };
		for ( String[] route : routes )
		{
			field.setText(route[0]);
			main.findViewById(R.id.searchbutton).performClick();
			Intent intent = next(main);
			assertEquals(route[0], route[1], target(intent));
			assertEquals(route[0], route[3], intent.getStringExtra(route[2]));
			// Only the "*bt " prefix also sends a server extra.
			if ( route[0].startsWith("*bt ") ) assertEquals("http://sonohara.donmai.us", intent.getStringExtra("server"));
		}
		// one letter is no search
		field.setText("k");
		main.findViewById(R.id.searchbutton).performClick();
		assertNull(next(main));

		// each term is kept once and offered again as a suggestion
		assertEquals(5, SuggestionRecord.getDao(app).find("title").getCount());
		// The adapter's query is called directly with upper-case input. The single match shows the
		// filter ignores case and matches inside the stored "#kittens".
		Cursor suggestions = ((CursorAdapter) field.getAdapter()).runQueryOnBackgroundThread("KIT");
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("#kittens", suggestions.getString(suggestions.getColumnIndex("title")));
		suggestions.close();
	}

	@Test
	public void classicSearchFillsTheGridWithBlogsFound() throws Exception
	{
		// With classic search on, results fill the home grid instead of opening a search screen,
		// so next() must stay null.
		Session.getSettings(app).edit().putBoolean("search.classicsearch", true).commit();
		MainActivity main = home();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		((TextView) main.findViewById(R.id.searchTermField)).setText("kittens");
		main.findViewById(R.id.searchbutton).performClick();
		StandIn.settle();
		assertNull(next(main));
		int count = grid.getAdapter().getCount();
		assertTrue("found " + count, count > 0);
		boolean kittens = false;
		for ( int i = 0; i < count; i++ )
		{
			// Every item is cast to MobileBlog. It is enough that one name starts with the
			// searched term.
			kittens |= ((com.galreza.stumblr.net.MobileBlog) grid.getAdapter().getItem(i)).getName().startsWith("kittens");
		}
		assertTrue(kittens);
	}

	@Test
	public void categoriesOpenTheirScreens() throws Exception
	{
		MainActivity main = home();
		ListView cats = (ListView) main.findViewById(R.id.categories);
		// The categories list stays hidden until the menu button toggles it.
		assertFalse(cats.isShown());
		main.findViewById(R.id.menubutton).performClick();
		assertTrue(cats.getVisibility() == android.view.View.VISIBLE);
		assertEquals("Instagram: popular", cats.getAdapter().getItem(0));
		assertEquals("Imgur: hot", cats.getAdapter().getItem(1));
		// The label at position 4 is read from the adapter and used as the expected search term,
		// rather than written out here.
		String px = (String) cats.getAdapter().getItem(4);

		// Each row holds the list position, the activity, the extra's key and the extra's value.
		// Position 2 is not exercised.
		String[][] routes = { { "0", ViewInstagram.class.getName(), "source", "popular" }, { "1", ViewImgur.class.getName(), "source", "hot" },
				{ "3", ViewImgur.class.getName(), "source", "top" }, { "4", SearchStream.class.getName(), "term", px } };
		for ( String[] route : routes )
		{
			cats.performItemClick(null, Integer.parseInt(route[0]), 0);
			Intent intent = next(main);
			assertEquals(route[1], target(intent));
			assertEquals(route[3], intent.getStringExtra(route[2]));
		}
		// A second press of the menu button hides the list again with GONE.
		main.findViewById(R.id.menubutton).performClick();
		assertEquals(android.view.View.GONE, cats.getVisibility());

		// image boards are listed only with the filter and safe mode off, outside the US
		Locale locale = Locale.getDefault();
		try
		{
			Locale.setDefault(Locale.UK);
			Session.getSettings(app).edit().putBoolean("search.cloudfilter", false).putBoolean("plugins.imageboards.safe", false).commit();
			// A fresh home screen is built so the list is created again under the UK locale and
			// the two settings.
			main = home();
			cats = (ListView) main.findViewById(R.id.categories);
			// The board is found by its label because its position depends on the entries listed
			// before it.
			int at = -1;
			for ( int i = 0; i < cats.getAdapter().getCount(); i++ )
			{
				if ( "Booru: yande.re".equals(cats.getAdapter().getItem(i)) ) at = i;
			}
			assertTrue(at != -1);
			cats.performItemClick(null, at, 0);
			Intent intent = next(main);
			assertEquals(ViewBooru.class.getName(), target(intent));
			assertEquals("yande.re", intent.getStringExtra("source"));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void historyPageOpensDeletesAndClears() throws Exception
	{
		HistoryRecord.track(app, "dave", "Dave's old maps");
		// The short sleep gives the two tracked rows different times, so the newer "kittens" row
		// sorts first, at position 0.
		Thread.sleep(5);
		HistoryRecord.track(app, "kittens", "Kitten Daily");
		// A stored suggestion lets the test show below that clearing history clears suggestions
		// too.
		keepSuggestion("kittens");
		MainActivity main = home();
		// The history menu item moves the pager to page 0.
		shadowOf(main).clickMenuItem(R.id.history);
		StandIn.settle();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		assertEquals(0, pager.getCurrentItem());
		ListView list = (ListView) main.findViewById(R.id.history);
		assertEquals(2, list.getAdapter().getCount());

		// A long press on row 0 deletes the "kittens" entry at once with no confirm dialog, unlike
		// the shortcuts page.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(1, list.getAdapter().getCount());
		assertNull(HistoryRecord.getDao(app).get("name", "kittens"));

		// After the delete, row 0 is the remaining "dave" entry.
		list.performItemClick(null, 0, 0);
		Intent intent = next(main);
		assertEquals(ViewBlog.class.getName(), target(intent));
		assertTrue(intent.getStringExtra("blog").contains("dave"));

		main.findViewById(R.id.clearhistory).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, SuggestionRecord.getDao(app).find("title").getCount());
	}

	/** A search term kept before, which clearing the history also clears. */
	private void keepSuggestion(String term)
	{
		SuggestionRecord s = new SuggestionRecord();
		s.setTitle(term);
		SuggestionRecord.getDao(app).save(s);
	}

	/**
	 * The title is set to the name, which is why the shortcut row below shows "dave".
	 */
	private static FavoriteRecord favorite(String type, String name, String url)
	{
		FavoriteRecord f = new FavoriteRecord();
		f.setType(type);
		f.setName(name);
		f.setTitle(name);
		f.setUrl(url);
		return f;
	}

	@Test
	public void shortcutsPageOpensDeletesClearsImportsAndPublishes() throws Exception
	{
		SimpleDAO<FavoriteRecord> fdao = FavoriteRecord.getDao(app);
		// Page number 2 and page size 10 are stored with this index favorite. The index route
		// checks that pagenumber 2 reaches ViewBlog.
		FavoriteRecord index = favorite("index", "dave", "http://dave.tumblr.com");
		index.setPageNumber(2);
		index.setPageSize(10);
		FavoriteRecord[] favorites = { favorite("tag", "kittens", "kittens"), favorite("booru", "blue_sky", "http://yande.re/post?tags=blue_sky"),
				favorite("subreddit", "pics", "pics"), favorite("Instagram Tag", "sunset", "sunset"), favorite("search", "night city", "night city"),
				favorite("500px Category", "Landscapes", "Landscapes"), favorite("500px User", "Ann Lee", "42"), index };
		// Eight favorites fill group 0 and one bookmark fills group 1.
		for ( FavoriteRecord f : favorites ) fdao.save(f);
		BookmarkRecord bookmark = new BookmarkRecord();
		bookmark.setName("kittens");
		bookmark.setTitle("Kitten Daily");
		BookmarkRecord.getDao(app).save(bookmark);

		MainActivity main = home();
		shadowOf(main).clickMenuItem(R.id.bookmarks);
		StandIn.settle();
		assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.shortcuts);
		assertEquals(favorites.length, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
		// both groups bind their rows: a favorite's title, the bookmark's title and name
		android.view.View row = list.getExpandableListAdapter().getChildView(0, childOfType(list, "index"), false, null, list);
		assertEquals("dave", ((TextView) row.findViewById(R.id.nameinenglish)).getText().toString());
		row = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
		assertEquals("Kitten Daily", ((TextView) row.findViewById(R.id.nameinenglish)).getText().toString());
		assertEquals("kittens", ((TextView) row.findViewById(R.id.description)).getText().toString());
		// not linked: no publishing
		assertEquals(android.view.View.GONE, main.findViewById(R.id.exportitem).getVisibility());

		// The values are checked with contains, because some extras hold more than the favorite's
		// field. For example, the booru favorite's URL has a path and query, while the server
		// extra is only checked for the site's base.
		String[][] routes = { { "tag", ViewTag.class.getName(), "tag", "kittens" }, { "booru", ViewBooruTag.class.getName(), "server", "http://yande.re" },
				{ "subreddit", ViewSubreddit.class.getName(), "subreddit", "pics" }, { "Instagram Tag", ViewInstagramTag.class.getName(), "tag", "sunset" },
				{ "search", Search.class.getName(), "term", "night city" }, { "500px Category", SearchStream.class.getName(), "term", "Landscapes" },
				{ "500px User", UserStream.class.getName(), "user", "42" }, { "index", ViewBlog.class.getName(), "blog", "dave" } };
		for ( String[] route : routes )
		{
			int child = childOfType(list, route[0]);
			// performItemClick takes a flat position, which also counts group headers. The child
			// index is therefore packed with its group and converted first.
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
			Intent intent = next(main);
			assertEquals(route[0], route[1], target(intent));
			assertTrue(route[0], intent.getStringExtra(route[2]).contains(route[3]));
			if ( route[0].equals("index") ) assertEquals(2, intent.getIntExtra("pagenumber", 0));
		}
		// Group 1, child 0 is the single bookmark, and it opens as a blog.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Intent intent = next(main);
		assertEquals(ViewBlog.class.getName(), target(intent));
		assertTrue(intent.getStringExtra("blog").contains("kittens"));

		// a long press asks, then deletes
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, childOfType(list, "tag")));
		// The item id is passed along with the flat position, in case the listener needs the row's
		// id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, flat, list.getItemIdAtPosition(flat));
		// The long press only opens a confirm dialog. The row is deleted after "yes" is pressed.
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.yes).performClick();
		StandIn.settle();
		assertNull(FavoriteRecord.get(fdao, "tag", "kittens"));
		assertEquals(favorites.length - 1, list.getExpandableListAdapter().getChildrenCount(0));

		// import opens the seeds
		main.findViewById(R.id.importitem).performClick();
		// The import item opens Seeds.
		assertEquals(Seeds.class.getName(), target(next(main)));

		// clear asks, then empties both groups
		main.findViewById(R.id.clearbookmarks).performClick();
		// Clear also confirms first, then empties both the favorites and the bookmarks tables.
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		StandIn.settle();
		assertEquals(0, fdao.find("name").getCount());
		assertEquals(0, BookmarkRecord.getDao(app).find("name").getCount());

		// linked: the page offers publishing
		link();
		shadowOf(main).clickMenuItem(R.id.home);
		// Going home records a MainActivity intent. This next() call drops it, so the later next()
		// returns the Publish intent.
		next(main);
		main.showHistory();
		StandIn.settle();
		shadowOf(main).clickMenuItem(R.id.bookmarks);
		StandIn.settle();
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.exportitem).getVisibility());
		main.findViewById(R.id.exportitem).performClick();
		assertEquals(Publish.class.getName(), target(next(main)));
	}

	/**
	 * Scans group 0's children as cursors and returns the first whose "type" column matches. If
	 * none matches it throws AssertionError naming the type, which fails the test.
	 */
	private static int childOfType(ExpandableListView list, String type)
	{
		for ( int i = 0; i < list.getExpandableListAdapter().getChildrenCount(0); i++ )
		{
			Cursor c = (Cursor) list.getExpandableListAdapter().getChild(0, i);
			if ( type.equals(c.getString(c.getColumnIndex("type"))) ) return i;
		}
		throw new AssertionError("no " + type);
	}

	@Test
	public void infoDrawerShowsTrafficNetworkNewsAndLinks() throws Exception
	{
		MainActivity main = home();
		SlidingDrawer drawer = (SlidingDrawer) main.findViewById(R.id.slidingDrawer1);
		// The drawer is opened and then settled so its traffic, network and news fields are filled
		// before they are read.
		drawer.open();
		StandIn.settle();
		assertTrue(((TextView) main.findViewById(R.id.bytesin)).getText().length() > 0);
		android.net.NetworkInfo network = ((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// The expected network type comes from the active NetworkInfo, with an empty string when
		// its type name is null.
		assertEquals(network.getTypeName() == null ? "" : network.getTypeName(), ((TextView) main.findViewById(R.id.networktype)).getText().toString());
		assertEquals("CONNECTED", ((TextView) main.findViewById(R.id.networkstate)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.whatsnew)).getText().length() > 0);
		int[] buttons = { R.id.rate, R.id.follow, R.id.like };
		// Each link belongs to the button at the same index, and each opens as an ACTION_VIEW
		// intent.
		String[] links = { "https://market.example/app", "https://profiles.example/posts", "http://social.example/page" };
		for ( int i = 0; i < buttons.length; i++ )
		{
			main.findViewById(buttons[i]).performClick();
			Intent intent = next(main);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(links[i], intent.getDataString());
		}
		// back closes the drawer first
		main.onBackPressed();
		assertFalse(drawer.isOpened());
		assertFalse(main.isFinishing());
	}

	@Test
	public void optionsMenuOpensEachScreen() throws Exception
	{
		MainActivity main = home();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// Items and screens are paired by index. clickMenuItem returns true only when the menu
		// item was handled.
		int[] items = { R.id.settings, R.id.transfers, R.id.cloud, R.id.tumblr, R.id.lounge };
		String[] screens = { Settings.class.getName(), Transfers.class.getName(), SyncIntro.class.getName(), XauthLogin.class.getName(), Lounge.class.getName() };
		for ( int i = 0; i < items.length; i++ )
		{
			assertTrue(shadowOf(main).clickMenuItem(items[i]));
			assertEquals(screens[i], target(next(main)));
		}
		// History and bookmarks switch pager pages, to 0 and 2, without starting another screen.
		shadowOf(main).clickMenuItem(R.id.history);
		assertEquals(0, pager.getCurrentItem());
		shadowOf(main).clickMenuItem(R.id.bookmarks);
		assertEquals(2, pager.getCurrentItem());
		shadowOf(main).clickMenuItem(R.id.home);
		Intent intent = next(main);
		assertEquals(MainActivity.class.getName(), target(intent));
		// Home restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP set.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// the same menu on another screen, linked and logged in
		link();
		loginAlice();
		Transfers transfers = Robolectric.buildActivity(Transfers.class).setup().get();
		shadowOf(transfers).clickMenuItem(R.id.cloud);
		assertEquals(Sync.class.getName(), target(next(transfers)));
		shadowOf(transfers).clickMenuItem(R.id.tumblr);
		assertEquals(Tumblr.class.getName(), target(next(transfers)));
		shadowOf(transfers).clickMenuItem(R.id.settings);
		assertEquals(Settings.class.getName(), target(next(transfers)));
	}

	@Test
	public void dashboardOpensOnStart() throws Exception
	{
		// The dashboard opens on start only with this setting on and a user signed in.
		Session.getSettings(app).edit().putBoolean("today.dashboard", true).commit();
		loginAlice();
		// the first start shows the intro; closing it opens the dashboard
		MainActivity main = start();
		// While the intro is showing, the dashboard has not been started yet.
		assertNull(next(main));
		ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
		assertEquals(Tumblr.class.getName(), target(next(main)));
		// later starts open it at once
		main = start();
		assertEquals(Tumblr.class.getName(), target(next(main)));
	}
}
