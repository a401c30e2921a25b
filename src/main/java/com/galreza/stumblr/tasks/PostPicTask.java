/*
 * Posts a picture from source with a caption for the session user, either at once or to the queue
 * as queue asks. The work happens on a background thread. A toast announces the upload first, and
 * any failure ends in a network or generic error message.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.IOException;

public class PostPicTask extends AsyncTask<Void, Void, Exception>
{
	private String source;
	private String caption;
	private Context context;
	private boolean queue;

	public PostPicTask(Context context, String source, String caption, boolean queue)
	{
		this.source = source;
		this.caption = caption;
		this.context = context;
		this.queue = queue;
	}

	@Override
	protected Exception doInBackground(Void... params)
	{
		try
		{
			// The override setting defaults to false when it was never set.
			boolean twitterOverride = Session.getSettings(context).getBoolean("post.twitteroverride", false);
			User user = Session.getUser(context);
			JTumblr.instance.postPic(user, source, caption, twitterOverride, queue);
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), e.getMessage(), e);
			// Logged here, and returned so the UI thread can choose which message to show.
			return e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Exception exception)
	{
		// Success shows nothing; only an IOException counts as a network error.
		if (exception instanceof IOException)
		{
			BasicActivity.showMessage(context, R.string.error_network);
		}
		else if (exception != null)
		{
			BasicActivity.showMessage(context, R.string.error_unknown);
		}
	}

	protected void onPreExecute()
	{
		try
		{
			// A failed toast is ignored, so the upload still starts.
			Toast.makeText(context, context.getString(R.string.posting, source), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
		}
	}
}
