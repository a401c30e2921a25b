package com.galroto.search;

/**
 * A web search for a term limited to pages on tumblr.com; the hosts of the pages found name blogs.
 */
public class TumblrWebQuery extends Query
{
	public TumblrWebQuery(String term)
	{
		super("web", term);
		// Limiting the search to tumblr.com makes each found page's host name a blog, such as
		// kittens.tumblr.com.
		setSites("tumblr.com");
	}
}
