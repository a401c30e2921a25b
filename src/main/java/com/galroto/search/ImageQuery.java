package com.galroto.search;

/**
 * An image search for a term.
 */
public class ImageQuery extends Query
{
	public ImageQuery(String term)
	{
		// sites stays null, so this search is not limited to any site.
		super("images", term);
	}
}
