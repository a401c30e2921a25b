/*
 * Drives the signed-in main screen (the Tumblr activity) and the Reblog screen under Robolectric
 * against the StandIn server, comparing what the screens show with what JTumblr fetches from the
 * same server. Each test signs in through dashboard(), which saves the session, empties the
 * network cache and builds the activity; tearDown winds the activity down, restores
 * Session.hasCamera and signs out, so no state passes to the next test. Helpers read state back
 * from the server (queued, reblogsOf, newestOnMyBlog, commentCount), so assertions compare counts
 * before and after an action rather than fixed totals. When a screen starts another activity or
 * service, the test takes the started Intent from the Robolectric shadow, builds that component by
 * hand and returns its result with receiveResult.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.aviary.android.feather.FeatherActivity;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.net.Hosts;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.UploadService;
import com.galreza.stumblr.tasks.CommentTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The dashboard (J17-J24) and the Reblog screen, signed in as a stand-in user: the photo grid and
 * its paging, the new-posts badge, followers and following, my blog, visitor comments, the
 * long-press actions, a new post from a picked picture or the camera, and my likes.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
	private Application app;
	/**
	 * Set by dashboard() or by a test that signs in itself; the server helpers read its name and
	 * token, so they only work after sign-in.
	 */
	private User user;
	/**
	 * Null until dashboard() builds the screen; tearDown only winds it down when it is set.
	 */
	private ActivityController<Tumblr> controller;
	/**
	 * Session.hasCamera is static and the camera test sets it to true; the value seen here is put
	 * back in tearDown.
	 */
	private boolean hadCamera;

	@Before
	public void setUp() throws Exception
	{
		// Makes sure the StandIn server is available before anything signs in; the returned value
		// is not needed here.
		StandIn.server();
		app = RuntimeEnvironment.getApplication();
		// Starts signed out, whatever a previous test left in the saved session.
		Session.logout(app);
		hadCamera = Session.hasCamera;
	}

	@After
	public void tearDown()
	{
		// Runs the remaining lifecycle steps in order, so the activity ends as the system would
		// end it.
		if ( controller != null ) controller.pause().stop().destroy();
		Session.hasCamera = hadCamera;
		Session.logout(app);
		// Runs after sign-out, so nothing this test's account fetched is left for the next test.
		forgetFetched();
	}

	/** The screens keep what they fetched for a few minutes, not per user: start and end clean. */
	static void forgetFetched()
	{
		// Pages 0 to 3 of both the dashboard and the likes are overwritten with null.
		for ( int page = 0; page < 4; page++ )
		{
			CacheHelper.NETWORK.put("dashboard." + page, null);
			CacheHelper.NETWORK.put("likes.user." + page, null);
		}
	}

	/** Signs in as the stand-in user and opens the dashboard as showTumblr does. */
	private Tumblr dashboard(String name, String password) throws Exception
	{
		// Logs in through JTumblr directly, then stores the user with Session.save, so the
		// activity finds a signed-in session when it starts.
		user = JTumblr.instance.login(name, password);
		Session.save(app, user);
		forgetFetched();
		// The visitor comment count for this account's blog is cached under its blog host name,
		// apart from the pages; clearing it makes the screen ask the server again.
		CacheHelper.NETWORK.put("commentcount." + name + ".tumblr.com", null);
		// setup() runs create, start, resume and makes the activity visible; StandIn.settle
		// follows each action that starts network work, before any result is read.
		controller = Robolectric.buildActivity(Tumblr.class, new Intent()).setup();
		StandIn.settle();
		return controller.get();
	}

	private static GridView grid(Activity activity)
	{
		return (GridView) activity.findViewById(R.id.gridview);
	}

	private static MobilePhoto photo(GridView grid, int position)
	{
		return (MobilePhoto) grid.getAdapter().getItem(position);
	}

	/** The ids of the photo posts in the grid, one per photo, as the grid holds them. */
	private static List<Long> gridPosts(GridView grid)
	{
		List<Long> ids = new ArrayList<Long>();
		// Position i of the adapter holds one MobilePhoto, so a post with several photos appears
		// once per photo and its id repeats.
		for ( int i = 0; i < grid.getAdapter().getCount(); i++ ) ids.add(photo(grid, i).getPost().getId());
		return ids;
	}

	/** One entry per photo of the posts, as the dashboard shows them. */
	private static List<Long> photoPosts(Post[] posts)
	{
		List<Long> ids = new ArrayList<Long>();
		for ( Post post : posts )
		{
			// A post with no photo array adds nothing; a post with three photos adds its id three
			// times, as the grid lists it.
			if ( post.getPhotos() != null ) for ( int i = 0; i < post.getPhotos().length; i++ ) ids.add(post.getId());
		}
		return ids;
	}

	/**
	 * Scrolls the grid to its last row, as a user's fling does (and again, up to three flings, while
	 * nothing came); the grid reports the scroll to the screen.
	 */
	private static void scrollToEnd(GridView grid)
	{
		// The count before any fling; the loop stops as soon as the adapter grows, or after three
		// tries.
		int count = grid.getAdapter().getCount();
		for ( int fling = 0; fling < 3 && grid.getAdapter().getCount() == count; fling++ )
		{
			// Selecting the last position scrolls the grid there; idling the main looper delivers
			// the scroll callback before settle waits for the fetch.
			grid.setSelection(grid.getAdapter().getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			StandIn.settle();
		}
	}

	private static String get(String path, String token) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(Hosts.url("http:/" + path)).openConnection();
		if ( token != null ) c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token + "\"");
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream; each pass copies only the n bytes just read,
		// and the whole body is decoded as UTF-8.
		for ( int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	/** The ids of the posts in the user's queue, from the stand-in. */
	private Set<Long> queued() throws Exception
	{
		Set<Long> ids = new HashSet<Long>();
		// The queue request carries the user's token, so this reads the signed-in account's queue;
		// at most 20 ids are asked for, and callers compare two such sets.
		JsonNode posts = JTumblr.instance.parseString(get("/api.tumblr.com/v2/blog/" + user.getName() + ".tumblr.com/posts/queue?limit=20", user.getToken()), JsonNode.class)
				.get("response").get("posts");
		for ( JsonNode post : posts ) ids.add(post.get("id").getLongValue());
		return ids;
	}

	private Post newestOnMyBlog() throws Exception
	{
		// The first element of a page of size one, that is, the newest image post; an empty result
		// fails with an index error.
		return JTumblr.instance.getImagePosts(user.getName(), 0, 1)[0];
	}

	/** How many of the newest posts on the user's blog reblog the post, from the stand-in. */
	private int reblogsOf(long id) throws Exception
	{
		int reblogs = 0;
		// Read without a token, so only the published posts are seen; with limit 20, reblogs older
		// than the newest twenty are not counted.
		JsonNode posts = JTumblr.instance.parseString(get("/api.tumblr.com/v2/blog/" + user.getName() + ".tumblr.com/posts?api_key=k&limit=20", null), JsonNode.class)
				.get("response").get("posts");
		// Posts without reblogged_from_id are originals and are skipped.
		for ( JsonNode post : posts ) if ( post.has("reblogged_from_id") && post.get("reblogged_from_id").getLongValue() == id ) reblogs++;
		return reblogs;
	}

	private static int commentCount(String blog) throws Exception
	{
		// Posts a form body of oid=<blog>&oyc=tag and reads the first whitespace-separated token
		// of the reply as the count.
		HttpURLConnection c = (HttpURLConnection) new URL(Hosts.url("http://checkins.example/r/APP_ID/tags-count")).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("oid=" + blog + "&oyc=tag").getBytes("UTF-8"));
		InputStream in = c.getInputStream();
		// Scanner.next throws on an empty reply and parseInt on a non-number, either of which
		// fails the test.
		int count = Integer.parseInt(new java.util.Scanner(in).next());
		in.close();
		return count;
	}

	@Test
	public void dashboardGridShowsTheFollowedBlogsAndPagesOnScroll() throws Exception
	{
		Tumblr tumblr = dashboard("alice", "wonderland");
		GridView grid = grid(tumblr);
		assertEquals("alice", ((TextView) tumblr.findViewById(R.id.title)).getText().toString());
		// The first page the screen should have loaded: offset 0, ten posts, flattened to one id
		// per photo.
		List<Long> first = photoPosts(JTumblr.instance.getDashboard(user, 0, 10));
		assertEquals(first, gridPosts(grid));
		// The description is formatted with the photo count, not the post count.
		assertEquals(tumblr.getString(R.string.dashboarddescription2, first.size()), ((TextView) tumblr.findViewById(R.id.dashdesc)).getText().toString());

		scrollToEnd(grid);
		List<Long> two = new ArrayList<Long>(first);
		// The second page starts at offset 10; the grid should then hold both pages in order.
		two.addAll(photoPosts(JTumblr.instance.getDashboard(user, 10, 10)));
		// A second page with no photos would let the next assertion pass with no paging at all, so
		// growth is checked first.
		assertTrue(two.size() > first.size());
		assertEquals(two, gridPosts(grid));

		// a tap opens the photo pager on the dashboard (mode 3)
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The started Intent is taken off the shadow and checked; the pager itself is not built.
		Intent pager = shadowOf(tumblr).getNextStartedActivity();
		assertEquals(ViewPhoto.class.getName(), pager.getComponent().getClassName());
		assertEquals(3, pager.getIntExtra("mode", -1));

		// a photo posted without a caption shows none on a row last used for another
		com.astrientlabs.jtumblr.Photo bare = new com.astrientlabs.jtumblr.Photo();
		// Reuses the first photo's original size so the row has a picture to load; every other
		// field of the new photo is left unset.
		bare.setOriginal_size(photo(grid, 0).getPhoto().getOriginal_size());
		MobilePhoto uncaptioned = new MobilePhoto(bare);
		// An empty Post, so getPost() on this item is not null.
		uncaptioned.setPost(new Post());
		((PhotosGridAdapter) grid.getAdapter()).add(uncaptioned);
		// Passing position 0's view as convertView makes the adapter reuse a row that already
		// shows a caption; the last position, the item just added, must clear it.
		View row = grid.getAdapter().getView(grid.getCount() - 1, grid.getAdapter().getView(0, null, grid), grid);
		assertEquals("", ((TextView) row.findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void newPostsBadgeCountsWhatTheTimerFoundAndPopulateInsertsIt() throws Exception
	{
		Tumblr tumblr = dashboard("alice", "wonderland");
		GridView grid = grid(tumblr);
		// The grid size before anything new is posted; the badge must not change it until it is
		// tapped.
		int before = grid.getAdapter().getCount();
		TextView updates = (TextView) tumblr.findViewById(R.id.updates);
		assertEquals(View.GONE, updates.getVisibility());

		// bob, whom alice follows, posts a photo; the update timer's next tick finds it
		User bob = JTumblr.instance.login("bob", "builder");
		// Posted by the second account, whose photos appear on the signed-in account's dashboard.
		JTumblr.instance.postPic(bob, standin.StandInServer.image("bob-badge.jpg"), "Badge", true, false);
		Post posted = JTumblr.instance.getImagePosts("bob", 0, 1)[0];
		// The update timer task is a private field; reflection lets the test run one tick on this
		// thread instead of waiting for the timer.
		Field updater = Tumblr.class.getDeclaredField("updater");
		updater.setAccessible(true);
		((TimerTask) updater.get(tumblr)).run();
		// The tick posts its result to the main thread; idling the looper delivers it before the
		// badge is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, updates.getVisibility());
		assertEquals("1", updates.getText().toString());
		// Finding new posts only raises the badge; the grid is untouched.
		assertEquals(before, grid.getAdapter().getCount());

		// Tapping the badge inserts the found post at position 0 and hides the badge.
		updates.performClick();
		assertEquals(before + 1, grid.getAdapter().getCount());
		assertEquals(posted.getId(), photo(grid, 0).getPost().getId());
		assertEquals(View.GONE, updates.getVisibility());

		// nothing newer: the next tick finds nothing
		((TimerTask) updater.get(tumblr)).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, updates.getVisibility());
		assertEquals(before + 1, grid.getAdapter().getCount());

		// with dashboard.autopopulate the tick inserts the new photos itself
		Session.getSettings(tumblr).edit().putBoolean("dashboard.autopopulate", true).commit();
		JTumblr.instance.postPic(bob, standin.StandInServer.image("bob-badge2.jpg"), "Badge 2", true, false);
		((TimerTask) updater.get(tumblr)).run();
		shadowOf(Looper.getMainLooper()).idle();
		// The new photo goes straight to the top of the grid and the badge stays hidden.
		assertEquals(before + 2, grid.getAdapter().getCount());
		assertEquals(JTumblr.instance.getImagePosts("bob", 0, 1)[0].getId(), photo(grid, 0).getPost().getId());
		assertEquals(View.GONE, updates.getVisibility());
	}

	@Test
	public void followersAndFollowingPagesListBlogsThatOpen() throws Exception
	{
		Tumblr tumblr = dashboard("alice", "wonderland");
		ViewPager pager = (ViewPager) tumblr.findViewById(R.id.viewpager);

		// Page 0 of the view pager holds the followers list and page 2 the following list; each
		// list is read after its fetch has settled.
		pager.setCurrentItem(0);
		StandIn.settle();
		ListView followers = (ListView) tumblr.findViewById(R.id.followers);
		List<String> names = new ArrayList<String>();
		for ( int i = 0; i < followers.getAdapter().getCount(); i++ ) names.add(((MobileBlog) followers.getAdapter().getItem(i)).getName());
		assertTrue(names.toString(), names.contains("bob.tumblr.com"));
		followers.performItemClick(null, names.indexOf("bob.tumblr.com"), 0);
		Intent blog = shadowOf(tumblr).getNextStartedActivity();
		assertEquals(ViewBlog.class.getName(), blog.getComponent().getClassName());
		// The blog extra is the blog as JSON; parsing it back with JTumblr gives the opened blog's
		// name.
		assertEquals("bob", JTumblr.instance.parseString(blog.getStringExtra("blog"), Blog.class).getName());

		pager.setCurrentItem(2);
		StandIn.settle();
		ListView following = (ListView) tumblr.findViewById(R.id.following);
		List<String> expected = new ArrayList<String>();
		// The expected order is the first ten blogs as JTumblr returns them, written in the
		// host-name form the list uses.
		for ( Blog b : JTumblr.instance.getFollowing(user, 0, 10) ) expected.add(b.getName() + ".tumblr.com");
		names.clear();
		for ( int i = 0; i < following.getAdapter().getCount(); i++ ) names.add(((MobileBlog) following.getAdapter().getItem(i)).getName());
		assertEquals(expected, names);
		assertTrue(names.contains("kittens.tumblr.com"));
		following.performItemClick(null, names.indexOf("kittens.tumblr.com"), 0);
		blog = shadowOf(tumblr).getNextStartedActivity();
		assertEquals("kittens", JTumblr.instance.parseString(blog.getStringExtra("blog"), Blog.class).getName());
	}

	@Test
	public void titleOpensMyOwnBlog() throws Exception
	{
		Tumblr tumblr = dashboard("alice", "wonderland");
		tumblr.findViewById(R.id.title).performClick();
		Intent blog = shadowOf(tumblr).getNextStartedActivity();
		assertEquals(ViewBlog.class.getName(), blog.getComponent().getClassName());
		assertEquals("alice.tumblr.com", JTumblr.instance.parseString(blog.getStringExtra("blog"), Blog.class).getName());
	}

	@Test
	public void visitorCommentsCountListOpenAndDeleteOnMyBlog() throws Exception
	{
		// a visitor leaves a comment on alice's blog
		ObjectCommentRecord visit = new ObjectCommentRecord();
		visit.setName("dave");
		visit.setComment("Come see my maps");
		visit.setObjectId("alice.tumblr.com");
		visit.setObjectType("tag");
		visit.setEmailAddress("GB");
		visit.setImageURL("");
		Activity any = Robolectric.buildActivity(Activity.class).create().get();
		new CommentTask(any, visit).execute();
		StandIn.settle();
		int count = commentCount("alice.tumblr.com");
		// At least two comments, so at least one is left after the deletion at the end.
		assertTrue(count >= 2);

		Tumblr tumblr = dashboard("alice", "wonderland");
		TextView visitors = (TextView) tumblr.findViewById(R.id.visitors);
		assertEquals(View.VISIBLE, visitors.getVisibility());
		// The label is formatted from the count the server reports, which is why dashboard()
		// cleared the cached count.
		assertEquals(tumblr.getString(R.string.visitorcount, count), visitors.getText().toString());

		visitors.performClick();
		StandIn.settle();
		ListView comments = (ListView) tumblr.findViewById(R.id.comments);
		// Every comment is listed, and position 0 holds the newest, the one just sent.
		assertEquals(count, comments.getAdapter().getCount());
		ObjectCommentRecord newest = (ObjectCommentRecord) comments.getAdapter().getItem(0);
		assertEquals("dave", newest.getName());
		assertEquals("Come see my maps", newest.getComment());

		// tap: the commenter's blog
		comments.performItemClick(null, 0, 0);
		Intent blog = shadowOf(tumblr).getNextStartedActivity();
		assertEquals(ViewBlog.class.getName(), blog.getComponent().getClassName());
		assertEquals("dave", JTumblr.instance.parseString(blog.getStringExtra("blog"), Blog.class).getName());

		// long-press: deleted from the list and from the service
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, 0, 0);
		StandIn.settle();
		assertEquals(count - 1, comments.getAdapter().getCount());
		assertEquals(count - 1, commentCount("alice.tumblr.com"));
	}

	/** Long-presses grid row position with the given browse.longclick setting. */
	private static void longPress(Tumblr tumblr, String action, int position)
	{
		// The long-click action is read from browse.longclick at the time of the press, so each
		// call can switch it; commit() makes it take effect at once.
		Session.getSettings(tumblr).edit().putString("browse.longclick", action).commit();
		GridView grid = grid(tumblr);
		// The listener must return true, that is, consume the press; position is also passed as
		// the row id.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position));
		StandIn.settle();
	}

	@Test
	public void longPressLikesReblogsAndQueues() throws Exception
	{
		Tumblr tumblr = dashboard("carol", "carousel");
		GridView grid = grid(tumblr);
		// Three distinct positions are used below, for like, quick reblog and quick queue.
		assertTrue(grid.getAdapter().getCount() >= 3);

		// like
		Set<Long> liked = new HashSet<Long>();
		// The first twenty likes show which grid posts are already liked; the loop skips them so
		// the like is new and lands first in the likes.
		for ( Post post : JTumblr.instance.getLikes(user, 0, 20) ) liked.add(post.getId());
		int position = 0;
		while ( liked.contains(photo(grid, position).getPost().getId()) ) position++;
		Post post = photo(grid, position).getPost();
		longPress(tumblr, "like", position);
		assertEquals(tumblr.getString(R.string.liked), ShadowToast.getTextOfLatestToast());
		// A new like comes back as the first entry of the likes.
		assertEquals(post.getId(), JTumblr.instance.getLikes(user, 0, 1)[0].getId());

		// quick reblog: on my blog at once, nothing opened
		post = photo(grid, 1).getPost();
		int reblogs = reblogsOf(post.getId());
		longPress(tumblr, "quickreblog", 1);
		assertEquals(tumblr.getString(R.string.finished), ShadowToast.getTextOfLatestToast());
		// Exactly one more post on the blog reblogs this one.
		assertEquals(reblogs + 1, reblogsOf(post.getId()));
		// Kept to show that the quick queue below adds nothing to the published blog.
		Post reblog = newestOnMyBlog();
		// Quick reblog stays on the dashboard: the screen is not finishing.
		assertFalse(tumblr.isFinishing());

		// quick queue: in the queue, not on the blog
		post = photo(grid, 2).getPost();
		Set<Long> queue = queued();
		longPress(tumblr, "quickqueue", 2);
		Set<Long> added = queued();
		added.removeAll(queue);
		// The set difference is what the quick queue added: exactly one new id.
		assertEquals(1, added.size());
		// The newest published post is still the quick reblog, so the queued reblog was not
		// published.
		assertEquals(reblog.getId(), newestOnMyBlog().getId());

		// reblog: the Reblog screen for the post
		post = photo(grid, 0).getPost();
		longPress(tumblr, "reblog", 0);
		Intent screen = shadowOf(tumblr).getNextStartedActivity();
		assertEquals(Reblog.class.getName(), screen.getComponent().getClassName());
		// The id travels as a string extra, and the reblog key as the post gives it.
		assertEquals(String.valueOf(post.getId()), screen.getStringExtra("id"));
		assertEquals(post.getReblog_key(), screen.getStringExtra("reblogkey"));
	}

	@Test
	public void longPressRemixOpensTheEditorAndSaveStartsTheDownload() throws Exception
	{
		Tumblr tumblr = dashboard("alice", "wonderland");
		MobilePhoto item = photo(grid(tumblr), 0);

		longPress(tumblr, "remix", 0);
		// The editor is started for a result, and both the target class and the request code are
		// checked.
		ShadowActivity.IntentForResult editor = shadowOf(tumblr).getNextStartedActivityForResult();
		assertEquals(FeatherActivity.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals(2561, editor.requestCode);
		// The intent data is a file: Uri of a local copy of the photo, which must exist with
		// content before the editor opens.
		File input = new File(URI.create(editor.intent.getData().toString()));
		assertTrue(input.length() > 0);

		longPress(tumblr, "save", 0);
		// Save starts a service rather than downloading in the activity; the intent is read from
		// the application's shadow and carries the photo as JSON.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals("com.galreza.stumblr.net.DownloadService", download.getComponent().getClassName());
		assertEquals(item.getPhoto().getOriginal_size().getUrl(),
				JTumblr.instance.parseString(download.getStringExtra("photo"), com.astrientlabs.jtumblr.Photo.class).getOriginal_size().getUrl());
	}

	@Test
	public void reblogScreenReblogsWithTheCommentOrQueues() throws Exception
	{
		// Signs in without opening the dashboard; controller stays null, so tearDown only signs
		// out.
		user = JTumblr.instance.login("carol", "carousel");
		Session.save(app, user);
		// A photo post from another blog, which the signed-in account reblogs twice: once
		// published with a comment, once queued.
		Post post = JTumblr.instance.getImagePosts("dave", 0, 1)[0];
		Intent intent = new Intent(app, Reblog.class).putExtra("id", String.valueOf(post.getId())).putExtra("reblogkey", post.getReblog_key());

		int reblogs = reblogsOf(post.getId());
		// A new Reblog activity each time, because pressing either button finishes it.
		Reblog reblog = Robolectric.buildActivity(Reblog.class, intent).setup().get();
		((TextView) reblog.findViewById(R.id.comment)).setText("Beautiful chart");
		reblog.findViewById(R.id.reblog).performClick();
		StandIn.settle();
		assertEquals(reblogs + 1, reblogsOf(post.getId()));
		Post mine = newestOnMyBlog();
		// The comment must appear in the new post's caption; the caption is also the failure
		// message.
		assertTrue(mine.getCaption(), mine.getCaption().contains("Beautiful chart"));
		assertTrue(reblog.isFinishing());

		Set<Long> queue = queued();
		reblog = Robolectric.buildActivity(Reblog.class, intent).setup().get();
		reblog.findViewById(R.id.queue).performClick();
		StandIn.settle();
		Set<Long> added = queued();
		added.removeAll(queue);
		assertEquals(1, added.size());
		// Queueing leaves the newest published post unchanged.
		assertEquals(mine.getId(), newestOnMyBlog().getId());
		assertTrue(reblog.isFinishing());
	}

	/** A small JPEG, as a gallery or camera would hold it. */
	private static void writePicture(java.io.OutputStream out) throws Exception
	{
		// A 40 by 30 bitmap compressed as JPEG at quality 90; the stream is closed, so the file is
		// complete when this returns.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Runs the upload the app started, as the system runs the service. */
	private void runUpload() throws Exception
	{
		Intent upload = shadowOf(app).getNextStartedService();
		assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
		// Only create() is run; the intent goes straight to the handler on this thread, so the
		// upload is done when invoke returns.
		UploadService service = Robolectric.buildService(UploadService.class, upload).create().get();
		// onHandleIntent is declared on UploadService but not public, hence the reflection.
		java.lang.reflect.Method handle = UploadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, upload);
	}

	/** PicConfirm as the dashboard opened it: a caption, then publish or queue; its result goes back. */
	private void confirm(Tumblr tumblr, String caption, int button)
	{
		ShadowActivity.IntentForResult opened = shadowOf(tumblr).getNextStartedActivityForResult();
		assertEquals(PicConfirm.class.getName(), opened.intent.getComponent().getClassName());
		// PicConfirm is built from the intent the dashboard started, and settle lets its start-up
		// work finish before the caption is typed.
		PicConfirm confirm = Robolectric.buildActivity(PicConfirm.class, opened.intent).setup().get();
		StandIn.settle();
		((TextView) confirm.findViewById(R.id.description)).setText(caption);
		confirm.findViewById(button).performClick();
		// Either button must finish the screen before its result is read.
		assertTrue(confirm.isFinishing());
		// The result code and data go back to the dashboard as the system would deliver them, and
		// settle waits for the work that starts.
		shadowOf(tumblr).receiveResult(opened.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		StandIn.settle();
	}

	@Test
	public void newPostFromAPickedPictureIsUploadedAndPublished() throws Exception
	{
		Tumblr tumblr = dashboard("alice", "wonderland");
		tumblr.findViewById(R.id.newpost).performClick();
		// Opens the new-post choice, then the picker, which must ask for images with ACTION_PICK.
		tumblr.findViewById(R.id.pickfile).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(tumblr).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		// The timestamp keeps the name distinct across runs that share the cache dir.
		File picture = new File(app.getCacheDir(), "picked-" + System.currentTimeMillis() + ".jpg");
		writePicture(new FileOutputStream(picture));
		// The picker answers with a file: Uri to that picture.
		shadowOf(tumblr).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		confirm(tumblr, "From my gallery", R.id.publish);
		// Confirming only starts the upload service; the post exists after runUpload.
		runUpload();

		Post posted = newestOnMyBlog();
		assertEquals("From my gallery", posted.getCaption());
		String source = posted.getPhotos()[0].getOriginal_size().getUrl();
		// The posted photo's source must be under the upload path on the StandIn server, so the
		// picture went through the app's upload.
		assertTrue(source, source.startsWith(StandIn.server().base() + "/app-host.example/u/"));
		HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
		// Same byte length as the file written, so the uploaded picture is the picked one.
		assertEquals(picture.length(), c.getContentLength());
	}

	/**
	 * The platform's media store, which Robolectric lacks: starting the camera with a file: output
	 * has it index the file (the call scan_file); this one answers with the file's own Uri, so the
	 * camera gets the file: Uri as on the devices the app was made for.
	 */
	public static class MediaStoreProvider extends ContentProvider
	{
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			// Every method name is answered the same way: arg is read as a file path and its file:
			// Uri goes under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate()
		{
			// Returning true reports that the provider started.
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// Query, insert, delete and update do nothing here and return null or zero.
			return null;
		}

		public String getType(Uri uri)
		{
			// Every Uri is reported as a JPEG.
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	@Test
	public void newPostFromTheCameraGoesThroughTheEditorAndIsQueued() throws Exception
	{
		// Registered under the media store authority before the screen starts, so the camera
		// launch finds a provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Forced on so the camera choice is offered; tearDown restores the earlier value.
		Session.hasCamera = true;
		Tumblr tumblr = dashboard("alice", "wonderland");
		tumblr.findViewById(R.id.newpost).performClick();
		tumblr.findViewById(R.id.camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(tumblr).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

		// the camera writes its picture where it was told to, and returns no data
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output must be a file: Uri, so the picture can be written straight to that path.
		assertEquals("file", output.getScheme());
		writePicture(new FileOutputStream(new File(URI.create(output.toString()))));
		// RESULT_OK with no data intent: the screen must find the picture through the output it
		// chose.
		shadowOf(tumblr).receiveResult(camera.intent, Activity.RESULT_OK, null);
		StandIn.settle();

		// remixphotos is on by default: the editor opens on a copy and writes the result
		ShadowActivity.IntentForResult edit = shadowOf(tumblr).getNextStartedActivityForResult();
		assertEquals(FeatherActivity.class.getName(), edit.intent.getComponent().getClassName());
		// setup() alone makes FeatherActivity set RESULT_OK and a result intent, which are handed
		// back as they are.
		ActivityController<FeatherActivity> editor = Robolectric.buildActivity(FeatherActivity.class, edit.intent).setup();
		assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
		shadowOf(tumblr).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor.get()).getResultIntent());
		StandIn.settle();

		// Queue ids before confirming, so the difference afterwards isolates the queued post.
		Set<Long> queue = queued();
		confirm(tumblr, "Snapshot", R.id.queue);
		runUpload();
		Set<Long> added = queued();
		added.removeAll(queue);
		assertEquals(1, added.size());
	}

	@Test
	public void myLikesFromTheMenuListTheLikedPhotos() throws Exception
	{
		Tumblr tumblr = dashboard("alice", "wonderland");
		// The menu handler reports the item as handled and starts the likes screen.
		assertTrue(tumblr.onOptionsItemSelected(new RoboMenuItem(R.id.likes)));
		Intent intent = shadowOf(tumblr).getNextStartedActivity();
		assertEquals(ViewLikes.class.getName(), intent.getComponent().getClassName());
		ViewLikes likes = Robolectric.buildActivity(ViewLikes.class, intent).setup().get();
		StandIn.settle();
		// On the likes screen the gridview id belongs to a ListView.
		ListView list = (ListView) likes.findViewById(R.id.gridview);
		// Six likes, flattened to one id per photo, is what the screen should show.
		List<Long> expected = photoPosts(JTumblr.instance.getLikes(user, 0, 6));
		List<Long> shown = new ArrayList<Long>();
		for ( int i = 0; i < list.getAdapter().getCount(); i++ ) shown.add(((MobilePhoto) list.getAdapter().getItem(i)).getPost().getId());
		// Checked first, so two empty lists cannot pass the comparison.
		assertFalse(shown.isEmpty());
		assertEquals(expected, shown);
	}

	/** Visitor comments that the service does not give, and a picked picture that is no file, say so. */
	@Test
	public void failuresOnTheDashboardSayWhy() throws Exception
	{
		Tumblr tumblr = dashboard("alice", "wonderland");
		// The property holds the base address Hosts resolves against; it is swapped and put back
		// in finally, so a failing click cannot leave it changed for later tests.
		String base = System.getProperty(com.galreza.stumblr.net.Hosts.PROPERTY);
		// nothing but an error page answers under this address
		System.setProperty(com.galreza.stumblr.net.Hosts.PROPERTY, base + "/down");
		try
		{
			tumblr.findViewById(R.id.visitors).performClick();
			StandIn.settle();
		}
		finally
		{
			System.setProperty(com.galreza.stumblr.net.Hosts.PROPERTY, base);
		}
		// The failed comment fetch must end in the unknown-error toast.
		assertEquals(tumblr.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());

		// Cleared so the next assertion sees only a toast raised by the upload path.
		ShadowToast.reset();
		tumblr.findViewById(R.id.newpost).performClick();
		tumblr.findViewById(R.id.pickfile).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(tumblr).getNextStartedActivityForResult();
		// A content: Uri for which no provider is registered in this test, so the picture cannot
		// be read, and confirming must end in the unknown-error toast.
		shadowOf(tumblr).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		confirm(tumblr, "From the cloud", R.id.publish);
		assertEquals(tumblr.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
	}
}
