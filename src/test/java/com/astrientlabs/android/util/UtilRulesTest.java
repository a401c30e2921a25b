package com.astrientlabs.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * File names made from image URLs: downloads, synced likes and preview cache files are named per
 * URL, and a file already there is taken as that URL's image.
 */
public class UtilRulesTest
{
	@Test
	public void uniqueFileNamesDifferPerUrlAndStayTheSameForOneUrl()
	{
		String a = "http://pcdn.500px.net/1111/aaaa/3.jpg";
		String b = "http://pcdn.500px.net/2222/bbbb/3.jpg";
		String nameA = Strings.getFileName(a, true, ".jpg");
		assertNotEquals(nameA, Strings.getFileName(b, true, ".jpg"));
		// The names still differ per URL when no extension is given.
		assertNotEquals(Strings.getFileName(a, true, null), Strings.getFileName(b, true, null));
		// One URL always gets the same name, so a file already on disk is found again.
		assertEquals(nameA, Strings.getFileName(a, true, ".jpg"));
		// The unique name ends with the URL's last segment, here "3.jpg".
		assertTrue(nameA, nameA.endsWith("3.jpg"));
		// Same path, other query: another image from a proxy.
		assertNotEquals(Strings.getFileName("http://proxy.example/i?u=1", true, ".jpg"),
				Strings.getFileName("http://proxy.example/i?u=2", true, ".jpg"));
	}

	@Test
	public void plainFileNameIsTheLastSegmentWithTheDefaultExtensionWhenItHasNone()
	{
		// The query string is dropped, and the segment's own extension wins over the default.
		assertEquals("photo.png", Strings.getFileName("http://host.example/a/photo.png?x=1", ".jpg"));
		// A segment with no extension gets the default one.
		assertEquals("userpic.jpg", Strings.getFileName("http://host.example/a/userpic", ".jpg"));
	}
}
