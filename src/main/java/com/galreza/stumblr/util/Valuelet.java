package com.galreza.stumblr.util;

/**
 * The values one list row shows (see ValueletAdapter): an image resource (-1 for none), an image
 * URL and up to five lines of text.
 */
public class Valuelet
{
	/**
	 * Defaults to -1, which means no image resource.
	 */
	public int imageResourceId = -1;
	public String imageUrl;
	public String first;
	public String second;
	public String third;
	public String fourth;
	public String fifth;
}
