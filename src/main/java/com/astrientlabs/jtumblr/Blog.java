/*
 * Holds one Tumblr blog's details as JTumblr's Jackson mapper reads them from the info, following
 * and followers replies and writes them to cache files. JTumblr.getImagePosts refreshes an
 * existing instance by assigning its fields directly.
 */
package com.astrientlabs.jtumblr;

/**
 * A Tumblr blog as /v2/blog/{blog}/info and /v2/user/following give it. The fields are protected
 * because MobileBlog reads and writes them directly.
 */
public class Blog
{
	protected String name;
	protected String title;
	protected String url;
	protected int posts;
	protected long updated;
	protected String description;
	protected boolean ask;
	/**
	 * The underscores match the reply's keys: Jackson turns isAsk_anon and setAsk_anon into the
	 * property ask_anon, and likewise for share_likes, so renaming these accessors would stop
	 * those values being read.
	 */
	protected boolean ask_anon;
	protected boolean share_likes;
	protected int likes;

	/**
	 * Jackson needs this no-argument constructor to create a Blog before it fills the fields
	 * through the setters.
	 */
	public Blog()
	{
	}

	public Blog(String name, String title)
	{
		this.name = name;
		this.title = title;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public int getPosts()
	{
		return posts;
	}

	public void setPosts(int posts)
	{
		this.posts = posts;
	}

	/** Seconds since the epoch of the last post. */
	public long getUpdated()
	{
		return updated;
	}

	public void setUpdated(long updated)
	{
		this.updated = updated;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isAsk()
	{
		return ask;
	}

	public void setAsk(boolean ask)
	{
		this.ask = ask;
	}

	public boolean isAsk_anon()
	{
		return ask_anon;
	}

	public void setAsk_anon(boolean ask_anon)
	{
		this.ask_anon = ask_anon;
	}

	public boolean isShare_likes()
	{
		return share_likes;
	}

	public void setShare_likes(boolean share_likes)
	{
		this.share_likes = share_likes;
	}

	public int getLikes()
	{
		return likes;
	}

	public void setLikes(int likes)
	{
		this.likes = likes;
	}
}
