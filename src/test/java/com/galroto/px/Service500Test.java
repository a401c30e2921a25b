/*
 * Robolectric tests of the Service500 singleton against the server that StandIn.server() provides:
 * category and feature streams paged from page 0, term search, photo details with comments, and a
 * user's profile, stream, favourites and friends. Ids are compared as ordered arrays, so the
 * server's sort order and page slicing are checked as well as the contents. The last test also
 * reads the seeds.json and seedsunf.json assets and checks that each user named there is found by
 * id.
 */
package com.galroto.px;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.astrientlabs.android.util.Tuple;
import com.galreza.stumblr.StandIn;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Service500 against the stand-in's 500px part: streams page from the callers' page 0, the search
 * finds by term, and a user's profile, stream, favourites and friends (and the Today seeds name
 * users it has).
 */
@RunWith(RobolectricTestRunner.class)
public class Service500Test
{
	private Service500 px = Service500.instance;

	@Before
	public void setUp() throws IOException
	{
		// Runs before every test, so a server exists before any Service500 call; the same call
		// later supplies base() for URL checks.
		StandIn.server();
	}

	/**
	 * Ids in response order, so assertArrayEquals checks both which photos came back and their
	 * order.
	 */
	private static int[] ids(Photo500[] photos)
	{
		int[] ids = new int[photos.length];
		for (int i = 0; i < photos.length; i++)
		{
			ids[i] = photos[i].getId();
		}
		return ids;
	}

	/**
	 * Finds a feature's numeric id by the name in the third field of a FEATURES tuple, so the test
	 * does not hard-code the id; an unknown name fails with that name as the message.
	 */
	private static int feature(String name)
	{
		for (Tuple<Integer, String, String> f : Service500.FEATURES.values())
		{
			if (f.third.equals(name))
			{
				return f.first;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void categoryAndFeatureStreamsPage() throws IOException
	{
		// six landscapes, newest first: two pages of 4 and 2, then nothing
		assertArrayEquals(new int[] { 316, 304, 301, 302 }, ids(px.getCategory("Landscapes", 0, 4, 3, "created_at").getPhotos()));
		// Page 1 at 4 a page holds the last two of six; page 2 lies past the end and gives an
		// empty array, not an error.
		Photo500[] second = px.getCategory("Landscapes", 1, 4, 3, "created_at").getPhotos();
		assertArrayEquals(new int[] { 305, 308 }, ids(second));
		assertEquals(0, px.getCategory("Landscapes", 2, 4, 3, "created_at").getPhotos().length);
		assertEquals("Landscapes", second[0].getCategoryName());
		// The URL is the assertion message, so a failed prefix or suffix check shows the actual
		// value.
		assertTrue(second[0].getImage_url(), second[0].getImage_url().startsWith(StandIn.server().base()) && second[0].getImage_url().endsWith("/3.jpg"));

		int editors = feature("editors");
		// The two filtered calls split the editors stream: a category given in the second position
		// keeps 304 and 301, the Landscapes photos, and given in the third it keeps only 311.
		assertArrayEquals(new int[] { 304, 311, 301 }, ids(px.getStream(editors, 0, 10, 3, "rating").getPhotos()));
		assertArrayEquals(new int[] { 304, 301 }, ids(px.getStream(editors, "Landscapes", null, 0, 10, 3, "rating").getPhotos()));
		assertArrayEquals(new int[] { 311 }, ids(px.getStream(editors, null, "Landscapes", 0, 10, 3, "rating").getPhotos()));
	}

	@Test
	public void searchFindsByTermAndPhotoOpensWithComments() throws IOException
	{
		// Both words of a two-word term must match, narrowing three hits to 301; an unknown term
		// gives an empty array.
		Photo500[] found = px.find("harbour", 0, 10, 3, "created_at").getPhotos();
		assertArrayEquals(new int[] { 301, 303, 317 }, ids(found));
		assertEquals("harbourlight", found[0].getUser().getUsername());
		assertArrayEquals(new int[] { 301 }, ids(px.find("harbour boats", 0, 10, 3, "created_at").getPhotos()));
		assertEquals(0, px.find("zeppelin", 0, 10, 3, "created_at").getPhotos().length);

		// The three comments agree with comments_count and with a separate getPhotoComments call
		// for the same page.
		PhotoDetailsResponse details = px.getPhotoDetails(301, 0, 1);
		assertEquals("Nikon D800", details.getPhoto().getCamera());
		assertEquals(3, details.getPhoto().getComments_count());
		assertEquals(3, details.getComments().length);
		assertEquals("Lovely early light.", details.getComments()[0].getBody());
		assertEquals("kestrelfields", details.getComments()[0].getUser().getUsername());
		assertEquals(3, px.getPhotoComments(301, 0, 1).getComments().length);
	}

	@Test
	public void userStreamFavouritesAndFriends() throws IOException
	{
		User user = px.getUser(201);
		assertEquals("Mara Lindqvist", user.getFullname());
		assertEquals(5, user.getFollower_count());
		assertEquals(6, user.getFriends_count());
		// the user travels to UserStream as JSON
		assertEquals(5, px.parseString(px.toString(user), User.class).getFollower_count());

		// Three photos fit in a page of 12, so page 1 is empty; favourites go through the generic
		// getStream with the stream name and user id.
		assertArrayEquals(new int[] { 301, 302, 303 }, ids(px.getUserStream(201, 0, 12, 3, "created_at").getPhotos()));
		assertEquals(0, px.getUserStream(201, 1, 12, 3, "created_at").getPhotos().length);
		assertArrayEquals(new int[] { 312, 318, 305 }, ids(px.getStream("user_favorites", 201, 0, 12, 2, "created_at").getPhotos()));

		User[] friends = px.getUserFriends(201, 0, 100).getFriends();
		assertEquals(6, friends.length);
		assertEquals("kestrelfields", friends[0].getUsername());
		// Page 1 at 4 a page leaves 2 of the 6 friends, so friend pages also count from 0.
		assertEquals(2, px.getUserFriends(201, 1, 4).getFriends().length);

		// the Today grid's seeds are users the stand-in has
		for (String asset : new String[] { "seeds.json", "seedsunf.json" })
		{
			// The asset path is relative to the working directory the tests run in.
			User[] seeds = px.getObjectMapper().readValue(new File("src/main/assets", asset), User[].class);
			assertTrue(asset, seeds.length > 0);
			for (User seed : seeds)
			{
				assertEquals(seed.getUsername(), px.getUser(seed.getId()).getUsername());
			}
		}
	}
}
