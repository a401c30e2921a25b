/*
 * Robolectric tests of the search clients against a StandInServer started once for the class,
 * whose base URL is published in the stumblr.server system property. Each test drives a group of
 * sources through paging and filters: the photo sites, then the boards and the Deviant term
 * search, then YahooSearch image, web and blog queries. The property's earlier value is put back
 * after the class, so later test classes see it unchanged.
 */
package com.galroto.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.astrientlabs.jtumblr.search.Deviant;
import com.galroto.booru.Booru;
import com.galroto.booru.BooruPost;

import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The search sources against the stand-in server: each finds by term, section or tag, and pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSourcesTest
{
	/**
	 * Shared by every test in the class; previous is the property's value before the class ran, or
	 * null if it was unset.
	 */
	private static StandInServer server;
	private static String previous;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Saved before being overwritten so stopServer can restore it.
		previous = System.getProperty("stumblr.server");
		// Port 0 lets the server take any free port; base() then gives the address to publish.
		server = StandInServer.start(0);
		System.setProperty("stumblr.server", server.base());
	}

	@AfterClass
	public static void stopServer()
	{
		// System.setProperty rejects a null value, so an unset property is cleared instead.
		if ( previous == null ) System.clearProperty("stumblr.server");
		else System.setProperty("stumblr.server", previous);
		server.stop();
	}

	@Test
	public void photoSitesFindAndPage() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();

		// Flickr: pages from 1; the filter (safe_search 2) leaves out the restricted photo
		Set<String> ids = new HashSet<String>();
		// Pages start at 1; the Set counts distinct ids, and add returning true for page 2's photo
		// shows the pages do not overlap.
		for (FlickrImage photo : Flickr.instance.search(context, "sunset", 1, true, false).getPhotos().getPhoto())
			ids.add(photo.getId());
		FlickrImage[] second = Flickr.instance.search(context, "sunset", 2, true, false).getPhotos().getPhoto();
		assertEquals(10, ids.size());
		assertEquals(1, second.length);
		assertTrue(ids.add(second[0].getId()));
		// The same page with the filter argument false has two photos instead of one, so the
		// filter removes exactly one here.
		assertEquals(2, Flickr.instance.search(context, "sunset", 2, false, false).getPhotos().getPhoto().length);
		assertEquals(1, Flickr.instance.search(context, "cat", 1, true, false).getPhotos().getPhoto().length);
		// Thumbnail URLs must be built on the server's base.
		assertTrue(second[0].getUrl(FlickrImage.ThumbnailSize.m).startsWith(server.base() + "/"));

		// Imgur: a gallery section and a subreddit, pages from 0
		assertEquals(10, Imgur.instance.listGallery(context, "hot", "time", 0, false).getData().length);
		ImgurImage[] hot = Imgur.instance.listGallery(context, "hot", "time", 1, false).getData();
		assertEquals("Rainy street", hot[0].getTitle());
		ImgurImage[] aww = Imgur.instance.listReddit(context, "aww", "time", 0, false).getData();
		assertEquals(3, aww.length);
		assertEquals("My cat learned to open doors", aww[0].getTitle());
		assertEquals(0, Imgur.instance.listReddit(context, "aww", "time", 1, false).getData().length);

		// Instagram: a tag feed follows next_url to its last page; popular is by likes
		InstagramResponse tagged = Instagram.instance.listTag(context, "sunset", false);
		// The next_url is followed as given through execute; a null next_url on the last page ends
		// the paging.
		assertEquals(10, tagged.getData().length);
		String next = tagged.getPagination().getNext_url();
		assertTrue(next.startsWith(server.base() + "/"));
		InstagramResponse last = Instagram.instance.execute(context, next, false);
		assertEquals(1, last.getData().length);
		assertEquals("Window seat", last.getData()[0].getCaption().getText());
		assertNull(last.getPagination().getNext_url());
		InstagramData[] popular = Instagram.instance.list(context, "popular", false).getData();
		assertEquals(10, popular.length);
		assertEquals("video", popular[0].getType());
		assertEquals(612, popular[1].getImages().getStandard_resolution().width);
	}

	@Test
	public void boardsFindByTagAndPageWithRatings_deviantArtByTerm() throws Exception
	{
		// findPosts takes the page from 1, then a limit, then tags: 3 and 1 posts for scenery at 3
		// a page.
		Booru board = new Booru("http://sonohara.donmai.us", "sonohara.donmai.us");
		BooruPost[] first = board.findPosts(1, 3, "scenery");
		BooruPost[] second = board.findPosts(2, 3, "scenery");
		assertEquals(3, first.length);
		assertEquals(1, second.length);
		assertTrue(second[0].getTags().contains("scenery"));
		// Space-separated tags must all match, so scenery night narrows to one post.
		assertEquals(1, board.findPosts(1, 10, "scenery night").length);

		Set<String> ratings = new HashSet<String>();
		// Without tags the first ten posts span three distinct ratings, so no rating is filtered
		// out.
		for (BooruPost post : board.findPosts(1, 10))
			ratings.add(post.getRating());
		assertEquals(3, ratings.size());
		assertEquals(3, Booru.search("cloud", 0, 300).length);

		// Deviant searches by term alone; results keep their order, link to the server base and
		// carry a thumbnail width of 150.
		SearchResult[] dragons = new Deviant().search("dragon");
		assertEquals(2, dragons.length);
		assertEquals("Dragon at sunset", dragons[0].getTitle());
		assertTrue(dragons[0].getUrl().startsWith(server.base() + "/"));
		assertEquals(150, dragons[0].getThumbnailwidth());
	}

	@Test
	public void searchProxyFindsImagesPagesAndBlogs() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		YahooSearch search = new YahooSearch();

		// A count of 50 still yields 3 filtered and 4 unfiltered results, so the count is a limit,
		// not a size; both execute overloads, with and without a Context, are exercised.
		Query images = new ImageQuery("sunset");
		images.setFilter(true);
		images.setCount(50);
		SearchResponse response = search.execute(images);
		assertEquals(200, response.getBossresponse().getResponsecode());
		assertEquals("sunset", response.getQuery().getTerm());
		assertEquals(3, response.getBossresponse().getSearchResults().getResults().length);
		images.setFilter(false);
		assertEquals(4, search.execute(context, images).getBossresponse().getSearchResults().getResults().length);

		// a web search on tumblr.com, two results from the third on
		Query pages = new TumblrWebQuery("sunset");
		// Start 2 and count 2 give a window of two results while totalresults reports all 4
		// matches.
		pages.setStart(2);
		pages.setCount(2);
		SearchResults window = search.execute(pages).getBossresponse().getSearchResults();
		assertEquals(4, window.getTotalresults());
		assertEquals(2, window.getResults().length);
		assertTrue(window.getResults()[0].getUrl().contains(".tumblr.com/"));

		// findBlogs returns 2 results for a term whose web query totals 4; the first is a blog's
		// root URL rather than a page under it, and the second carries an abstract.
		Query blogs = new TumblrWebQuery("sunset");
		blogs.setCount(20);
		SearchResult[] found = search.findBlogs(context, blogs).getBossresponse().getSearchResults().getResults();
		assertEquals(2, found.length);
		assertEquals("http://alice.tumblr.com/", found[0].getUrl());
		assertNotNull(found[1].getAbstract());
	}
}
