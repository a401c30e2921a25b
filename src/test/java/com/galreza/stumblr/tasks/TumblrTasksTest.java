package com.galreza.stumblr.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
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

/**
 * The Tumblr tasks against the stand-in: a reblog from the Reblog screen lands on the user's blog,
 * a queued one in its queue only; the followers page of the Tumblr screen loads page after page.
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
		assertFalse(queue("carol", "carol-token").contains(published));

		reblogFromTheScreen(dave[1], queued, R.id.queue);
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
}
