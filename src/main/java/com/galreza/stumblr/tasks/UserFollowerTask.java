/*
 * Fetches one page of blogs on a background thread and wraps each one as a MobileBlog. On the UI
 * thread it then either hands the list to the Tumblr activity or shows an error message. fetch and
 * deliver are the two steps a subclass overrides to load another list with the same paging and
 * error handling. The activity's busy indicator stays on from onPreExecute until onPostExecute.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.Tumblr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.exception.OAuthException;

/**
 * Loads one page of the blogs that follow the user's blog, for the followers page of the Tumblr
 * screen.
 */
public class UserFollowerTask extends AsyncTask<Void, Void, Exception>
{
	protected Tumblr activity;
	private int pageNumber;
	private int pageSize;
	/**
	 * Filled in doInBackground and read in onPostExecute only when no exception came back.
	 */
	private List<MobileBlog> blogs;

	public UserFollowerTask(Tumblr activity, int pageNumber, int pageSize)
	{
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	@Override
	protected Exception doInBackground(Void... params)
	{
		try
		{
			blogs = new ArrayList<MobileBlog>();
			// The offset is the number of blogs on earlier pages: page 2 with a page size of 20
			// starts at blog 40.
			for (Blog blog : fetch(Session.getUser(activity), pageNumber * pageSize, pageSize))
			{
				blogs.add(new MobileBlog(blog));
			}
			return null;
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "background", e);
			// The exception is returned, not thrown, so onPostExecute can choose the message on
			// the UI thread.
			return e;
		}
	}

	protected Blog[] fetch(User user, int offset, int limit) throws IOException, OAuthException
	{
		return JTumblr.instance.getFollowers(user, offset, limit);
	}

	protected void deliver(List<MobileBlog> blogs)
	{
		activity.addResults(this, blogs);
	}

	public int getPageNumber()
	{
		return pageNumber;
	}

	@Override
	protected void onPreExecute()
	{
		activity.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(Exception exception)
	{
		activity.setBackgroundActivity(false);
		if (exception == null)
		{
			deliver(blogs);
		}
		else
		{
			// An IOException gets the network message; any other failure, such as an
			// OAuthException, gets the generic one.
			activity.showMessage(exception instanceof IOException ? R.string.error_network : R.string.error_unknown);
		}
	}
}
