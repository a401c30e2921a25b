package com.galreza.stumblr.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.net.Hosts;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.Reblog;
import com.galreza.stumblr.prime.Tumblr;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The Tumblr tasks against the stand-in: a reblog from the Reblog screen lands on the user's blog,
 * a queued one in its queue only; the followers page of the Tumblr screen loads page after page;
 * image jobs, a page of likes and failures as their callers see them.
 */
@RunWith(RobolectricTestRunner.class)
public class TumblrTasksTest
{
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
	}

	private static boolean hasCaption(Post[] posts, String comment)
	{
		for (Post post : posts)
		{
			if (post.getCaption() != null && post.getCaption().contains(comment)) return true;
		}
		return false;
	}

	/** The user's queue as the stand-in holds it (the app itself never lists it). */
	private static String queue(String name, String token) throws Exception
	{
		URL url = new URL(StandIn.server().base() + "/api.tumblr.com/v2/blog/" + name + ".tumblr.com/posts/queue?oauth_token=" + token);
		InputStream in = url.openStream();
		try
		{
			// The "\A" delimiter makes the whole body a single token; an empty body makes next()
			// throw.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		finally
		{
			in.close();
		}
	}

	private void reblogFromTheScreen(Post post, String comment, int button)
	{
		Intent intent = new Intent(app, Reblog.class).putExtra("id", String.valueOf(post.getId())).putExtra("reblogkey", post.getReblog_key());
		ActivityController<Reblog> controller = Robolectric.buildActivity(Reblog.class, intent).setup();
		Reblog reblog = controller.get();
		((android.widget.TextView) reblog.findViewById(R.id.comment)).setText(comment);
		reblog.findViewById(button).performClick();
		StandIn.settle();
		// setFinish(true): the screen closes once the post is on Tumblr
		assertTrue(reblog.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void reblogLandsOnTheBlogAndQueueInTheQueue() throws Exception
	{
		Session.save(app, JTumblr.instance.login("carol", "carousel"));
		Post[] dave = JTumblr.instance.getImagePosts("dave", 0, 2);
		String published = "reblogged " + System.nanoTime();
		String queued = "queued " + System.nanoTime();

		reblogFromTheScreen(dave[0], published, R.id.reblog);
		assertTrue(hasCaption(JTumblr.instance.getImagePosts("carol", 0, 50), published));
		// A published reblog must not appear in the queue as well.
		assertFalse(queue("carol", "carol-token").contains(published));

		reblogFromTheScreen(dave[1], queued, R.id.queue);
		// A queued reblog must not appear on the blog yet.
		assertFalse(hasCaption(JTumblr.instance.getImagePosts("carol", 0, 50), queued));
		assertTrue(queue("carol", "carol-token").contains(queued));

		// a wrong reblog key is refused, and the screen stays open
		Intent intent = new Intent(app, Reblog.class).putExtra("id", String.valueOf(dave[0].getId())).putExtra("reblogkey", "wrong");
		Reblog reblog = Robolectric.buildActivity(Reblog.class, intent).setup().get();
		reblog.findViewById(R.id.reblog).performClick();
		StandIn.settle();
		assertFalse(reblog.isFinishing());
	}

	@Test
	public void followersPagePagesToTheEnd() throws Exception
	{
		// alice is followed by bob; carol and erin follow her too for this test
		User carol = JTumblr.instance.login("carol", "carousel");
		User erin = JTumblr.instance.login("erin", "easel");
		// Followers added for this test only; the finally block removes them even if an assertion
		// fails.
		JTumblr.instance.follow(carol, "alice.tumblr.com");
		JTumblr.instance.follow(erin, "alice.tumblr.com");
		try
		{
			Session.save(app, JTumblr.instance.login("alice", "wonderland"));
			ActivityController<Tumblr> controller = Robolectric.buildActivity(Tumblr.class, new Intent()).setup();
			StandIn.settle();
			Tumblr tumblr = controller.get();
			// pages of two, so three followers take two pages and a third, empty one
			Field pageSize = Tumblr.class.getDeclaredField("pageSize");
			pageSize.setAccessible(true);
			pageSize.setInt(tumblr, 2);

			((ViewPager) tumblr.findViewById(R.id.viewpager)).setCurrentItem(0);
			StandIn.settle();
			ListView followers = (ListView) tumblr.findViewById(R.id.followers);
			assertNotNull(followers.getAdapter());

			// each layout of the list at its end asks for the next page, until one comes back empty
			for (int i = 0; i < 2; i++)
			{
				View root = tumblr.getWindow().getDecorView();
				// Each pass measures and lays out the window at 480 by 800, so the list has a real
				// size when it reaches its end.
				root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				root.layout(0, 0, 480, 800);
				followers.setSelection(followers.getAdapter().getCount() - 1);
				StandIn.settle();
			}
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < followers.getAdapter().getCount(); i++)
			{
				MobileBlog blog = (MobileBlog) followers.getAdapter().getItem(i);
				// a full Blog is wrapped, so the row's avatar URL can be made
				assertNotNull(blog.getBlog());
				names.add(blog.getBlog().getName());
			}
			// two pages of two, then nothing more: each follower once
			Collections.sort(names);
			assertEquals(Arrays.asList("bob", "carol", "erin"), names);
			controller.pause().stop().destroy();
		}
		finally
		{
			JTumblr.instance.unfollow(carol, "alice.tumblr.com");
			JTumblr.instance.unfollow(erin, "alice.tumblr.com");
		}
	}

	/** A row bound again to the picture it shows keeps it; a resource shared by rows is left alone. */
	@Test
	public void imageJobsRecycleNeitherThePictureTheySetNorAResource() throws Exception
	{
		Bitmap cached = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Cached before the jobs run, so each setFromCacheRecycle below finds a picture and
		// returns true.
		CacheHelper.THUMBNAILS.put("img.0.0." + "row".hashCode() + ".jpg", cached);
		ImageView view = new ImageView(app);
		view.setImageDrawable(new AstrientBitmapDrawable(cached));
		// The view already shows the cached bitmap, so binding the same row again must not recycle
		// it.
		assertTrue(new LoadImageJob(null, null, view, "row", null, 0, 0, true).setFromCacheRecycle());
		assertTrue(new LoadImageJob2(null, null, view, "row", null, 0, 0, true).setFromCacheRecycle());
		assertTrue(new LoadTagImageJob(null, "tag://row", null, view, "row", null, 0, 0, true).setFromCacheRecycle());
		assertFalse(cached.isRecycled());
		view.setImageResource(R.drawable.ic_favorite);
		// The resource's bitmap is the one shared by every row that shows this drawable.
		Bitmap shared = ((BitmapDrawable) view.getDrawable()).getBitmap();
		new LoadTagImageJob(null, "tag://other", null, view, "other", null, 0, 0, true).setFromCacheRecycle();
		// Set again before the next job, in case the tag job changed what the view shows.
		view.setImageResource(R.drawable.ic_favorite);
		new LoadImageJob(null, null, view, "other", null, 0, 0, true).setFromCacheRecycle();
		assertFalse(shared.isRecycled());
		// a row with no picture address loads nothing
		new LoadImageJob(null, null, view, null, null, 0, 0, true).run();
	}

	/** A full page of liked photos lets the next page be asked for. */
	@Test
	public void aFullPageOfLikedPhotosHasMore() throws Exception
	{
		Session.save(app, JTumblr.instance.login("alice", "wonderland"));
		CacheHelper.NETWORK.put("likes.user.0", null);
		PhotoFetcher fetcher = new PhotoFetcher(app, new Callback<PhotoFetcher>()
		{
			public void started(PhotoFetcher item) {}
			public void finished(PhotoFetcher item) {}
			public void failed(PhotoFetcher item) {}
		}, 2, new Bundle(), 0, 2);
		fetcher.execute();
		StandIn.settle();
		assertEquals(2, fetcher.getPhotos().size());
		// Two photos came back, filling the page, so another page may be asked for.
		assertTrue(fetcher.moreData());
		CacheHelper.NETWORK.put("likes.user.0", null);
	}

	/** A list the server does not give reaches the failure path; so does a picture not posted. */
	@Test
	public void failuresReachTheCaller() throws Exception
	{
		final List<String> calls = new ArrayList<String>();
		String base = System.getProperty(Hosts.PROPERTY);
		// nothing but an error page answers under this address
		System.setProperty(Hosts.PROPERTY, base + "/down");
		try
		{
			new CheckinsTask(app.getCacheDir(), new Callback<CheckinsTask>()
			{
				public void started(CheckinsTask item) {}
				public void finished(CheckinsTask item) { calls.add("finished"); }
				public void failed(CheckinsTask item) { calls.add("failed"); }
			}, 7, 3).execute();
			StandIn.settle();
		}
		finally
		{
			System.setProperty(Hosts.PROPERTY, base);
		}
		// The failure must reach the callback once, and finished must never be called.
		assertEquals(Arrays.asList("failed"), calls);

		// signed out, a quick reblog cannot be posted
		Session.logout(app);
		new PostPicTask(app, StandIn.server().base() + "/images.standin/boat.jpg", "A boat", false).execute();
		StandIn.settle();
		// The caller sees only the generic error toast.
		assertEquals(app.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
	}
}
