/*
 * Drives the JTumblr singleton against a local HTTP server started once for the class. The
 * server's base URL replaces the Hosts setting for the run, and the old setting is put back
 * afterwards. All tests share that server and its stored data, so a like, follow, post or reblog
 * made in one test stays there for the rest. Each test signs in, calls the API methods a screen
 * would, and then reads the result back through another call, comparing post ids as sets through
 * ids().
 */
package com.astrientlabs.jtumblr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galreza.stumblr.net.Hosts;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * JTumblr against the stand-in's Tumblr part (its own server, so the stored state starts from
 * data/tumblr.json): sign-in by xAuth and by the web flow, the tag search paging back in time,
 * the dashboard of followed blogs, and likes, follows, posts and reblogs showing up where the
 * screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class JTumblrTest
{
	private static StandInServer server;
	private static String previous;

	private final JTumblr tumblr = JTumblr.instance;

	@BeforeClass
	public static void startServer() throws Exception
	{
		previous = System.getProperty(Hosts.PROPERTY);
		// Port 0 lets the system pick a free port; base() then gives the URL the server answers
		// on.
		server = StandInServer.start(0);
		System.setProperty(Hosts.PROPERTY, server.base());
	}

	@AfterClass
	public static void restoreSetting()
	{
		// The server is left running: StandInServer.image() may still name it for other tests.
		if ( previous == null ) System.clearProperty(Hosts.PROPERTY);
		else System.setProperty(Hosts.PROPERTY, previous);
	}

	/**
	 * Gathers post ids into a set, so checks ignore order and a repeated post counts only once.
	 */
	private static Set<Long> ids(Post[] posts)
	{
		Set<Long> ids = new HashSet<Long>();
		for ( Post post : posts ) ids.add(post.getId());
		return ids;
	}

	@Test
	public void signInTakesTheStoredUsersAndRefusesAWrongPassword() throws Exception
	{
		User alice = tumblr.login("alice", "wonderland");
		assertEquals("alice", alice.getName());
		assertEquals(4, alice.getLikes());
		assertEquals(3, alice.getFollowing());
		assertNotNull(alice.getToken());
		assertNotNull(alice.getSecret());
		assertEquals("bob", tumblr.login("bob@mail.example", "builder").getName());
		try
		{
			// A wrong password must end in IllegalArgumentException; if a user comes back, the
			// test fails.
			tumblr.login("alice", "wrong");
			fail("a wrong password was taken");
		}
		catch (IllegalArgumentException expected)
		{
		}

		// web sign-in: authorize page, callback with the verifier, then the user, on one consumer
		String authURL = tumblr.getAuthURL();
		assertTrue(authURL, authURL.startsWith(server.base() + "/www.tumblr.com/oauth/authorize?oauth_token="));
		// The token is taken as everything after oauth_token=, so it must be the URL's last
		// parameter.
		String token = authURL.substring(authURL.indexOf("oauth_token=") + "oauth_token=".length());
		HttpURLConnection allow = (HttpURLConnection) new URL(server.base() + "/www.tumblr.com/oauth/authorize").openConnection();
		allow.setInstanceFollowRedirects(false);
		allow.setDoOutput(true);
		// Posting the form with the token and carol's credentials does what a browser does when
		// the user approves.
		allow.getOutputStream().write(("oauth_token=" + token + "&name=carol&password=carousel").getBytes("UTF-8"));
		assertEquals(302, allow.getResponseCode());
		String callback = allow.getHeaderField("Location");
		assertTrue(callback, callback.startsWith("tumblr://"));
		// Once the verifier is handed over, getUser must return carol without any login call.
		tumblr.parseToken(callback.substring(callback.indexOf("oauth_verifier=") + "oauth_verifier=".length()));
		User carol = tumblr.getUser();
		assertEquals("carol", carol.getName());
		// a refreshed user keeps the token it was signed with
		assertEquals(carol.getToken(), tumblr.getUser(carol).getToken());
	}

	@Test
	public void tagSearchPagesBackInTimeWithBefore() throws Exception
	{
		List<Post> all = new ArrayList<Post>();
		// Timestamps are Unix seconds, so paging starts from the current second.
		long before = System.currentTimeMillis() / 1000;
		Post[] page;
		do
		{
			page = tumblr.getTaggedPosts(null, "cats", before, 3, "raw");
			assertTrue(page.length <= 3);
			for ( Post post : page )
			{
				assertTrue(post.getTimestamp() < before);
				assertTrue(Arrays.asList(post.getTags()).contains("cats"));
				// Moving before to each post's timestamp makes the next call return only older
				// posts. For seven posts and pages of 3, the calls return 3, 3, 1 and then 0,
				// which ends the loop.
				before = post.getTimestamp();
				all.add(post);
			}
		}
		while ( page.length > 0 );
		// the seven posts tagged cats, each once, newest first
		assertEquals(7, all.size());
		assertEquals(7, ids(all.toArray(new Post[0])).size());
		assertEquals("bob", all.get(0).getBlog_name());
		assertNotNull(all.get(0).getPhotos()[0].getOriginal_size().getUrl());
	}

	@Test
	public void dashboardShowsTheFollowedBlogsNewestFirstPagedAndSinceAnId() throws Exception
	{
		User alice = tumblr.login("alice", "wonderland");
		Post[] first = tumblr.getDashboard(alice, 0, 5);
		Post[] second = tumblr.getDashboard(alice, 5, 5);
		assertEquals(5, first.length);
		assertEquals(5, second.length);
		// Pages at offsets 0 and 5 must not overlap: the last id of the first page is above the
		// first id of the second.
		assertTrue(first[4].getId() > second[0].getId());
		Set<String> seen = new HashSet<String>();
		for ( Post post : tumblr.getDashboard(alice, 0, 20) ) seen.add(post.getBlog_name());
		// Alice follows three blogs, and her own posts appear on her dashboard too, so four blog
		// names show up.
		assertEquals(new HashSet<String>(Arrays.asList("alice", "bob", "kittens", "citylights")), seen);
		// since an id: only what is newer
		Post[] newer = tumblr.getDashboard(alice, first[2].getId());
		assertEquals(ids(Arrays.copyOf(first, 2)), ids(newer));
	}

	@Test
	public void aLikeShowsUpInTheLikesAndTheNotes() throws Exception
	{
		User bob = tumblr.login("bob", "builder");
		Post post = tumblr.getImagePosts("kittens", 0, 1)[0];
		assertFalse(ids(tumblr.getLikes(bob, 0, 20)).contains(post.getId()));
		// A like needs the post id and its reblog key; the reply's status is the string 200.
		assertEquals("200", tumblr.like(bob, post.getId(), post.getReblog_key()).getMeta().getStatus());
		assertEquals(post.getId(), tumblr.getLikes(bob, 0, 20)[0].getId());
		// One like raises bob's count to 3, so he held 2 likes before this test.
		assertEquals(3, tumblr.getUser(bob).getLikes());
		boolean noted = false;
		for ( Note note : tumblr.getPost("kittens.tumblr.com", post.getId()).getNotes() )
		{
			noted |= "like".equals(note.getType()) && "bob".equals(note.getBlog_name());
		}
		assertTrue(noted);
		// a wrong reblog key is refused
		try
		{
			tumblr.like(bob, post.getId(), "wrong");
			fail("a wrong reblog key was taken");
		}
		catch (java.io.IOException expected)
		{
		}
	}

	@Test
	public void aFollowShowsUpInTheFollowingListAndTheDashboard() throws Exception
	{
		User carol = tumblr.login("carol", "carousel");
		Post[] maps = tumblr.getImagePosts("dave", 0, 20);
		assertFalse(ids(tumblr.getDashboard(carol, 0, 20)).contains(maps[0].getId()));
		tumblr.follow(carol, "dave.tumblr.com");
		assertEquals("dave", tumblr.getFollowing(carol, 0, 20)[0].getName());
		assertTrue(ids(tumblr.getDashboard(carol, 0, 20)).containsAll(ids(maps)));
		tumblr.unfollow(carol, "dave.tumblr.com");
		// After the unfollow one blog remains, so carol followed one blog before the test.
		assertEquals(1, tumblr.getFollowing(carol, 0, 20).length);
		assertFalse(ids(tumblr.getDashboard(carol, 0, 20)).contains(maps[0].getId()));
	}

	@Test
	public void aPostOrReblogLandsOnTheBlogAndTheDashboardAndAQueuedOneDoesNot() throws Exception
	{
		User alice = tumblr.login("alice", "wonderland");
		Blog blog = new Blog();
		blog.setName("alice");
		// Fetching with a Blog fills that object's post count and title, which the next lines
		// read.
		tumblr.getImagePosts(blog, 0, 1);
		int before = blog.getPosts();
		assertEquals("Alice draws", blog.getTitle());

		String source = server.base() + "/app-host.example/u/new-drawing.jpg";
		// A created post answers 201. The last argument is the queue flag, false here and true in
		// the two calls below.
		assertEquals("201", tumblr.postPic(alice, source, "New drawing", true, false).getMeta().getStatus());
		Post posted = tumblr.getImagePosts(blog, 0, 1)[0];
		assertEquals(source, posted.getPhotos()[0].getOriginal_size().getUrl());
		assertEquals("New drawing", posted.getCaption());
		assertEquals(before + 1, blog.getPosts());
		assertEquals(posted.getId(), tumblr.getDashboard(alice, 0, 1)[0].getId());

		Post city = tumblr.getImagePosts("citylights", 0, 1)[0];
		tumblr.reblog(alice, String.valueOf(city.getId()), city.getReblog_key(), "Lovely", false);
		Post reblog = tumblr.getImagePosts(blog, 0, 1)[0];
		assertTrue(reblog.getCaption(), reblog.getCaption().contains("Lovely"));
		// A reblog keeps the original's photo URL and shows the added comment in its caption.
		assertEquals(city.getPhotos()[0].getOriginal_size().getUrl(), reblog.getPhotos()[0].getOriginal_size().getUrl());
		assertEquals(before + 2, blog.getPosts());
		assertEquals(reblog.getId(), tumblr.getDashboard(alice, 0, 1)[0].getId());
		// bob follows alice: her reblog is on his dashboard too
		assertTrue(ids(tumblr.getDashboard(tumblr.login("bob", "builder"), 0, 20)).contains(reblog.getId()));

		// queued: not on the blog, not on the dashboard
		tumblr.postPic(alice, server.base() + "/app-host.example/u/later.jpg", "", true, true);
		tumblr.reblog(alice, String.valueOf(city.getId()), city.getReblog_key(), "", true);
		// Neither queued call changes the blog's newest post, its post count or the top of the
		// dashboard.
		assertEquals(reblog.getId(), tumblr.getImagePosts(blog, 0, 1)[0].getId());
		assertEquals(before + 2, blog.getPosts());
		assertEquals(reblog.getId(), tumblr.getDashboard(alice, 0, 1)[0].getId());

		// by type: her text posts only, none of the new photos
		PostsResponse texts = tumblr.getPosts(RuntimeEnvironment.getApplication(), "alice", JTumblr.PostType.text, 0, 20, 0, false);
		// Only the two text posts count; the photos and the reblog added above are not included.
		assertEquals(2, texts.getResponse().getTotal_posts());
		for ( Post post : texts.getPosts() ) assertEquals("text", post.getType());
	}
}
