package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.aviary.android.feather.FeatherActivity;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.UploadService;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.CheckinTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.StandInServer;

/**
 * The lounge (check-in and out, the checked-in users' blogs page by page, open, save an avatar),
 * Mass from a blog's Follow all (swipe a row away, save one, follow the rest), the Reblog screen
 * from a grid's long press (reblog with a comment, queue), and a remix in the photo editor
 * stand-in going through PicConfirm (cancel, publish, queue) to the upload, as a user runs them.
 * Signed-in actions are carol's; results are read from the stand-in as deltas.
 */
@RunWith(RobolectricTestRunner.class)
public class LoungeMassTest
{
	/**
	 * Set fresh in each setUp, and passed to the Session calls.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		StandIn.server();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		Session.logout(app);
		// lastModel is static, so it is cleared so that it does not leak into the next test.
		Session.lastModel = null;
	}

	/**
	 * A callback that does nothing. checkin waits on the task's result instead.
	 */
	private static final Callback<CheckinTask> NONE = new Callback<CheckinTask>()
	{
		public void started(CheckinTask item)
		{
		}

		public void finished(CheckinTask item)
		{
		}

		public void failed(CheckinTask item)
		{
		}
	};

	/** Checks a user in or out of the lounge as the app does for whoever opens it. */
	private static void checkin(String name, boolean in) throws Exception
	{
		User user = new User();
		user.setName(name);
		// Blocks for up to 20 seconds. A task that never finishes fails the test with a
		// TimeoutException.
		new CheckinTask(user, in, NONE).execute().get(20, TimeUnit.SECONDS);
	}

	/** The names the lounge service lists now, newest check-in first. */
	private static List<String> checkedIn() throws Exception
	{
		URL url = new URL(StandInServer.current().base() + "/checkins.example/r/APP_ID/stumblrs");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Writing a body with doOutput set makes this a POST.
		connection.setDoOutput(true);
		connection.getOutputStream().write("ps=50&pn=0".getBytes("UTF-8"));
		List<String> names = new ArrayList<String>();
		// Each element is read as a map, and only its "username" entry is kept.
		for ( Object o : new ObjectMapper().readValue(connection.getInputStream(), List.class) )
		{
			names.add((String) ((Map<?, ?>) o).get("username"));
		}
		return names;
	}

	/**
	 * Drags the row's vertical middle from x 10 to x 400 over 150 ms, then idles the main looper
	 * for 1 s so the dismissal can run. getChildAt counts visible children, so row matches the
	 * adapter position only while the list is scrolled to the top and laid out.
	 */
	private static void swipeRight(ListView list, int row)
	{
		View child = list.getChildAt(row);
		float y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 400, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 400, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void theLoungeChecksInPagesOpensAndSavesAnAvatar() throws Exception
	{
		Session.save(app, JTumblr.instance.login("carol", "carousel"));
		// "ghost" has no blog; "dave.tumblr.com" is dave again under his long name
		for ( String name : new String[] { "dave.tumblr.com", "ghost", "carol", "bob", "kittens", "citylights", "dave", "alice" } ) checkin(name, true);
		// Opening the lounge must check carol in, and leaving must check her out. The finally
		// block undoes the other check-ins.
		try
		{
			ActivityController<Lounge> controller = Robolectric.buildActivity(Lounge.class).setup();
			Lounge activity = controller.get();
			StandIn.settle();
			// opening the lounge checks its user in
			assertEquals("carol", checkedIn().get(0));
			AbsListView grid = (AbsListView) activity.findViewById(R.id.gridview);
			assertEquals(6, grid.getAdapter().getCount());
			// Position 0 is alice, the last name checked in before carol.
			assertEquals("alice", ((MobileBlog) grid.getAdapter().getItem(0)).getBlog().getName());

			// the next page: the check-in without a blog is left out, the one after it shows
			PhotosTest.scrollToEnd(activity, grid);
			// The next page must add at least one blog.
			assertTrue(grid.getAdapter().getCount() >= 7);
			assertEquals("dave", ((MobileBlog) grid.getAdapter().getItem(6)).getBlog().getName());
			// an empty page ends the paging
			int count = grid.getAdapter().getCount();
			PhotosTest.scrollToEnd(activity, grid);
			// Further scrolls after an empty page must add nothing and ask for no more pages.
			PhotosTest.scrollToEnd(activity, grid);
			PhotosTest.scrollToEnd(activity, grid);
			assertEquals(count, grid.getAdapter().getCount());
			assertNotNull("the empty page was asked for", CacheHelper.NETWORK.get("stumblrs.6.2"));
			assertNull("no page asked for after the empty one", CacheHelper.NETWORK.get("stumblrs.6.3"));

			// a tap opens the blog, a long press saves its avatar
			grid.performItemClick(null, 1, 1);
			Intent blog = shadowOf(activity).getNextStartedActivity();
			assertEquals(ViewBlog.class.getName(), blog.getComponent().getClassName());
			assertEquals("dave", JTumblr.instance.parseString(blog.getStringExtra("blog"), Blog.class).getName());
			// Cleared so that the next started service is the one the long press starts.
			shadowOf(app).clearStartedServices();
			grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
			Intent download = shadowOf(app).getNextStartedService();
			assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
			assertTrue(download.getStringExtra("photo"), download.getStringExtra("photo").contains("alice"));

			// leaving the lounge checks its user out
			controller.pause().stop();
			StandIn.settle();
			assertFalse(checkedIn().contains("carol"));
		}
		finally
		{
			// carol is checked in again rather than out, which undoes the check-out caused by
			// leaving the lounge.
			for ( String name : new String[] { "dave.tumblr.com", "ghost", "kittens", "citylights", "dave", "alice" } ) checkin(name, false);
			checkin("carol", true);
		}
	}

	@Test
	public void aPageStillLoadingWhenTheUserLeavesTheLoungeShowsOnReturn() throws Exception
	{
		ActivityController<Lounge> controller = Robolectric.buildActivity(Lounge.class).setup();
		try
		{
			// the user leaves before the first page has come
			controller.pause().stop();
			// The first page's load finishes while the activity is stopped, and it must still show
			// after restart and resume.
			StandIn.settle();
			controller.restart().resume();
			StandIn.settle();
			assertTrue(((AbsListView) controller.get().findViewById(R.id.gridview)).getAdapter().getCount() > 0);
		}
		finally
		{
			// Overwrites the cache entry this test's load made, so the next test does not reuse
			// it.
			CacheHelper.NETWORK.put("stumblrs.6.0", null);
		}
	}

	@Test
	public void massFollowsAllAfterOneIsSwipedAwayAndSavesOne() throws Exception
	{
		Session.save(app, JTumblr.instance.login("carol", "carousel"));
		// alice's blog: its following page offers Follow all (alice follows kittens, citylights, bob)
		Blog alice = new Blog();
		alice.setName("alice");
		Intent intent = new Intent(app, ViewBlog.class);
		intent.putExtra("blog", JTumblr.instance.toString(alice));
		ViewBlog blog = Robolectric.buildActivity(ViewBlog.class, intent).setup().get();
		StandIn.settle();
		PhotosTest.layout(blog);
		StandIn.settle();
		PhotosTest.layout(blog);
		// the user pages to the following list
		((android.support.v4.view.ViewPager) blog.findViewById(R.id.viewpager)).setCurrentItem(2);
		StandIn.settle();
		PhotosTest.layout(blog);
		View followAll = blog.findViewById(R.id.followall);
		assertNotNull(followAll);
		followAll.performClick();
		StandIn.settle();
		Intent massIntent = shadowOf(blog).getNextStartedActivity();
		assertEquals(Mass.class.getName(), massIntent.getComponent().getClassName());
		// A Follow all started from a blog's following page carries namespace 0.
		assertEquals(0, massIntent.getIntExtra("namespace", -1));

		Mass mass = Robolectric.buildActivity(Mass.class, massIntent).setup().get();
		StandIn.settle();
		PhotosTest.layout(mass);
		ListView list = (ListView) mass.findViewById(R.id.gridview);
		assertEquals(3, list.getAdapter().getCount());
		Set<String> listed = new HashSet<String>();
		for ( int i = 0; i < 3; i++ ) listed.add(((MobileBlog) list.getAdapter().getItem(i)).getLongName());
		// Compared as a set, because the test does not rely on the row order.
		assertEquals(new HashSet<String>(Arrays.asList("kittens.tumblr.com", "citylights.tumblr.com", "bob.tumblr.com")), listed);

		// a long press on a row saves that blog's avatar
		shadowOf(app).clearStartedServices();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// swiping the bob row away leaves him out of the follow
		int bob = -1;
		// Bob's row is found by name, since the order is not fixed.
		for ( int i = 0; i < 3; i++ ) if ( "bob.tumblr.com".equals(((MobileBlog) list.getAdapter().getItem(i)).getLongName()) ) bob = i;
		swipeRight(list, bob);
		assertEquals(2, list.getAdapter().getCount());
		PhotosTest.layout(mass);

		// Bob's follow state must be the same before and after, whatever it was.
		Set<String> before = following("carol");
		mass.findViewById(R.id.ok).performClick();
		StandIn.settle();
		Set<String> after = following("carol");
		assertTrue(after.toString(), after.containsAll(Arrays.asList("kittens", "citylights")));
		assertEquals(before.contains("bob"), after.contains("bob"));
		assertTrue(mass.isFinishing());
		// Undoes the citylights follow made by the mass follow.
		JTumblr.instance.unfollow(Session.getUser(app), "citylights.tumblr.com");
	}

	/**
	 * Logs in with the shared password for any name. The ".tumblr.com" suffix is dropped so that
	 * short names compare.
	 */
	private static Set<String> following(String name) throws Exception
	{
		Set<String> names = new HashSet<String>();
		for ( Blog b : JTumblr.instance.getFollowing(JTumblr.instance.login(name, "carousel"), 0, 50) ) names.add(b.getName().replace(".tumblr.com", ""));
		return names;
	}

	/** Opens the tag's grid and long-presses its first photo with the given long-press action. */
	private ViewTag longPress(String tag, String action)
	{
		// The long-press action is read from the browse.longclick setting, and position 0 is
		// pressed.
		Session.getSettings(app).edit().putString("browse.longclick", action).commit();
		ViewTag grid = Robolectric.buildActivity(ViewTag.class, PhotosTest.tagIntent(tag)).setup().get();
		StandIn.settle();
		AbsListView view = (AbsListView) grid.findViewById(R.id.gridview);
		view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
		StandIn.settle();
		return grid;
	}

	@Test
	public void theReblogScreenReblogsWithACommentOrQueues() throws Exception
	{
		Session.save(app, JTumblr.instance.login("carol", "carousel"));
		// "lights" is on one post: citylights' 1009
		ViewTag grid = longPress("lights", "reblog");
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(Reblog.class.getName(), intent.getComponent().getClassName());
		// The Reblog screen gets the post id as a string.
		assertEquals("1009", intent.getStringExtra("id"));

		Reblog reblog = Robolectric.buildActivity(Reblog.class, intent).setup().get();
		((EditText) reblog.findViewById(R.id.comment)).setText("Such lights");
		reblog.findViewById(R.id.reblog).performClick();
		StandIn.settle();
		assertTrue(reblog.isFinishing());
		// carol's newest post must carry the comment and the original photo URL of citylights'
		// post.
		Post mine = JTumblr.instance.getImagePosts("carol", 0, 1)[0];
		assertTrue(mine.getCaption(), mine.getCaption().contains("Such lights"));
		assertEquals(JTumblr.instance.getPost("citylights", 1009).getPhotos()[0].getOriginal_size().getUrl(), mine.getPhotos()[0].getOriginal_size().getUrl());

		// Counted before, so the check is a delta on carol's queue.
		int queued = PhotosTest.queue("carol").size();
		Reblog queue = Robolectric.buildActivity(Reblog.class, intent).setup().get();
		queue.findViewById(R.id.queue).performClick();
		StandIn.settle();
		assertTrue(queue.isFinishing());
		assertEquals(queued + 1, PhotosTest.queue("carol").size());
		// queued, it is not on the blog
		assertEquals(mine.getId(), JTumblr.instance.getImagePosts("carol", 0, 1)[0].getId());
	}

	@Test
	public void aRemixGoesThroughTheEditorAndPicConfirmToTheBlog() throws Exception
	{
		Session.save(app, JTumblr.instance.login("carol", "carousel"));
		ViewTag grid = longPress("lights", "remix");
		// the photo is downloaded and handed to the photo editor
		Intent edit = shadowOf(grid).getNextStartedActivityForResult().intent;
		assertEquals(FeatherActivity.class.getName(), edit.getComponent().getClassName());
		Activity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
		// The editor's result must be OK before it is handed back to the grid.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		shadowOf(grid).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		// the edited picture comes to PicConfirm; cancel leaves without a result
		IntentForResult confirm = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(PicConfirm.class.getName(), confirm.intent.getComponent().getClassName());
		PicConfirm cancel = Robolectric.buildActivity(PicConfirm.class, confirm.intent).setup().get();
		cancel.findViewById(R.id.close).performClick();
		assertTrue(cancel.isFinishing());
		// Cancel finishes with RESULT_CANCELED and no data.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());

		// publish with a caption: the upload posts the picture to carol's blog
		PicConfirm publish = Robolectric.buildActivity(PicConfirm.class, confirm.intent).setup().get();
		StandIn.settle();
		((EditText) publish.findViewById(R.id.description)).setText("Remixed lights");
		publish.findViewById(R.id.publish).performClick();
		assertTrue(publish.isFinishing());
		// Cleared so that the next started service is the upload this result starts.
		shadowOf(app).clearStartedServices();
		shadowOf(grid).receiveResult(confirm.intent, Activity.RESULT_OK, shadowOf(publish).getResultIntent());
		StandIn.settle();
		Intent upload = shadowOf(app).getNextStartedService();
		assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
		// The id of the newest post before the upload. The upload must add a post with a different
		// id.
		long newest = JTumblr.instance.getImagePosts("carol", 0, 1)[0].getId();
		// The IntentService's handleIntent is run directly, so the post exists once this returns.
		Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
		Post posted = JTumblr.instance.getImagePosts("carol", 0, 1)[0];
		assertTrue(posted.getId() != newest);
		assertEquals("Remixed lights", posted.getCaption());

		// queue instead: the picture goes to carol's queue
		int queued = PhotosTest.queue("carol").size();
		// Reuses the same confirm intent, so the queue path handles the same edited picture.
		PicConfirm queue = Robolectric.buildActivity(PicConfirm.class, confirm.intent).setup().get();
		queue.findViewById(R.id.queue).performClick();
		// Cleared after the queue click and before the result, so only the upload started by this
		// result is picked up.
		shadowOf(app).clearStartedServices();
		shadowOf(grid).receiveResult(confirm.intent, Activity.RESULT_OK, shadowOf(queue).getResultIntent());
		StandIn.settle();
		Robolectric.buildIntentService(UploadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		assertEquals(queued + 1, PhotosTest.queue("carol").size());
	}
}
