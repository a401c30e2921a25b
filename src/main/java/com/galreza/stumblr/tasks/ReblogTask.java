package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;

/**
 * Reblogs one post (by id and reblog key) to the user's blog with an optional comment, or puts it
 * in the blog's queue, and reports the result with a message. With setFinish(true) the calling
 * screen is closed after a success.
 */
public class ReblogTask extends AsyncTask<Void, Void, Exception>
{
	private Activity activity;
	private String id;
	private String reblogKey;
	private String comment;
	private boolean queue;
	private boolean finish;

	public ReblogTask(Activity activity, String id, String reblogKey, String comment, boolean queue)
	{
		this.activity = activity;
		this.id = id;
		this.reblogKey = reblogKey;
		this.comment = comment;
		this.queue = queue;
	}

	/**
	 * Call this before execute. onPostExecute reads it only after a success.
	 */
	public void setFinish(boolean finish)
	{
		this.finish = finish;
	}

	@Override
	protected Exception doInBackground(Void... params)
	{
		try
		{
			User user = Session.getUser(activity);
			// A refusal (a reply outside 2xx) comes back as an exception.
			JTumblr.instance.reblog(user, id, reblogKey, comment, queue);
			// The event is tracked only once the reblog returned without throwing: action Queue or
			// Reblog, the post id as label, value 1.
			AnalyticsUtils.getInstance(activity).trackEvent("Posts", queue ? "Queue" : "Reblog", id, 1L);
			return null;
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "background", e);
			return e;
		}
	}

	@Override
	protected void onPostExecute(Exception exception)
	{
		// On a failure the screen stays open whatever setFinish was given. An IOException shows
		// the network message, anything else the unknown one.
		if (exception == null)
		{
			BasicActivity.showMessage(activity, R.string.finished);
			if (finish) activity.finish();
		}
		else if (exception instanceof IOException)
		{
			BasicActivity.showMessage(activity, R.string.error_network);
		}
		else
		{
			BasicActivity.showMessage(activity, R.string.error_unknown);
		}
	}
}
