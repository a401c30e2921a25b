package com.galreza.stumblr.tasks;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.prime.Tumblr;

import java.io.IOException;
import java.util.List;

import oauth.signpost.exception.OAuthException;

/**
 * Loads one page of the blogs the user follows, for the following page of the Tumblr screen.
 */
public class UserFollowingTask extends UserFollowerTask
{
	public UserFollowingTask(Tumblr activity, int pageNumber, int pageSize)
	{
		super(activity, pageNumber, pageSize);
	}

	@Override
	protected Blog[] fetch(User user, int offset, int limit) throws IOException, OAuthException
	{
		return JTumblr.instance.getFollowing(user, offset, limit);
	}

	/**
	 * Same body as the parent's, but here this is a UserFollowingTask at compile time. So an
	 * addResults overload for that type is chosen if one exists.
	 */
	@Override
	protected void deliver(List<MobileBlog> blogs)
	{
		activity.addResults(this, blogs);
	}
}
