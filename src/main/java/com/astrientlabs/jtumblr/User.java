package com.astrientlabs.jtumblr;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The signed-in Tumblr user: what /v2/user/info gives (name, likes, following) plus the OAuth
 * access token and secret the requests are signed with.
 */
public class User
{
	private String name;
	/**
	 * Counts as /v2/user/info gives them; 0 until filled.
	 */
	private int likes;
	private int following;
	/**
	 * Token and secret have no JsonIgnore, so they are written and read with the other fields
	 * whenever this object goes through Jackson.
	 */
	private String token;
	private String secret;
	private boolean checkedin;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getLikes()
	{
		return likes;
	}

	public void setLikes(int likes)
	{
		this.likes = likes;
	}

	public int getFollowing()
	{
		return following;
	}

	public void setFollowing(int following)
	{
		this.following = following;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public String getSecret()
	{
		return secret;
	}

	public void setSecret(String secret)
	{
		this.secret = secret;
	}

	/** Whether the user is checked in to the app's lounge. */
	public boolean isCheckedin()
	{
		return checkedin;
	}

	public void setCheckedin(boolean checkedin)
	{
		this.checkedin = checkedin;
	}

	/** The avatar of the user's blog (the blog of the same name). */
	@JsonIgnore
	public String getAvatarUrl()
	{
		// Derived from name on each call through JTumblr.instance, which must be set. JsonIgnore
		// keeps the URL out of the JSON, and out of a read, where there is no setter.
		return JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.HUGE);
	}

	@JsonIgnore
	public String getSmallAvatarUrl()
	{
		return JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.DEFAULT);
	}
}
