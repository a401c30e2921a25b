package com.astrientlabs.jtumblr;

/**
 * A user checked in to the lounge, as the lounge server lists it; the blog is looked up later.
 */
public class UserCheckin
{
	private String username;
	/**
	 * Null until the lookup fills it; the lounge list gives only the username.
	 */
	private Blog blog;

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public Blog getBlog()
	{
		return blog;
	}

	public void setBlog(Blog blog)
	{
		this.blog = blog;
	}
}
