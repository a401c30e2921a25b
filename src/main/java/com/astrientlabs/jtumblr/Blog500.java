package com.astrientlabs.jtumblr;

import com.galreza.stumblr.net.MobileBlog;
import com.galroto.px.User;

/**
 * A 500px user shown among the blogs of the Today grid; opening it shows the user's stream.
 * Name, title and pictures come from the user, as there is no Tumblr blog behind it.
 */
public class Blog500 extends MobileBlog
{
	private User user;

	public Blog500(User user)
	{
		// The name is the user's username, and getName reads it from the user as well.
		super(user.getUsername());
		this.user = user;
	}

	public User getUser()
	{
		return user;
	}

	public String getName()
	{
		return user.getUsername();
	}

	public String getTitle()
	{
		// Falls back to the username when the user has no full name.
		return user.getFullname() == null ? user.getUsername() : user.getFullname();
	}

	/**
	 * All three avatar sizes return the one userpic URL.
	 */
	public String getAvatarUrl()
	{
		return user.getUserpic_url();
	}

	public String getSmallAvatarUrl()
	{
		return user.getUserpic_url();
	}

	public String getTinyAvatarUrl()
	{
		return user.getUserpic_url();
	}
}
