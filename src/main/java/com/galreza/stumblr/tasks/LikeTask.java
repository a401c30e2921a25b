/*
 * Likes one post for the signed-in user as an AsyncTask. The activity is marked busy while the
 * task runs, and a liked or failed message is shown afterward.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.MetaResponse;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.util.AnalyticsUtils;

public class LikeTask extends AsyncTask<Void, Void, Exception>
{
	private Post post;
	private BasicActivity context;

	/**
	 * Keeps only the post attached to the photo; none of the photo's other data is stored.
	 */
	public LikeTask(BasicActivity context, MobilePhoto photo)
	{
		super();
		this.post = photo.getPost();
		this.context = context;
	}

	public LikeTask(BasicActivity context, Post post)
	{
		super();
		this.post = post;
		this.context = context;
	}

	/**
	 * Runs off the UI thread. Any exception is returned rather than thrown, so onPostExecute can
	 * pick the message. The analytics event is recorded only after the like call returns.
	 */
	protected Exception doInBackground(Void... arg0)
	{
		try 
		{
			User user = Session.getUser(context);
			MetaResponse response = JTumblr.instance.like(user, post.getId(), post.getReblog_key());
			Log.d("like", response.getMeta().getMsg());
			AnalyticsUtils.getInstance(context).trackEvent("Posts", "Like", String.valueOf(post.getId()), 1L);
		} 
		catch (Exception e) 
		{
			Log.e(getClass().getName(), "background", e);
			return e;
		}
		return null;
	}

	@Override
	protected void onPreExecute()
	{
		this.context.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(Exception result)
	{
		this.context.setBackgroundActivity(false);
		if(result == null)
		{
			BasicActivity.showMessage(context, R.string.liked);
		}
		else
		{
			BasicActivity.showMessage(context, R.string.likefailed);
		}
	}
}
