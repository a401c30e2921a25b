package com.galreza.stumblr.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles every picture the Mass screen lists in queue mode (QMobileBlog entries whose avatar URL
 * is the picture): posts each to the user's blog, to the queue or published, or downloads them
 * all. Logged out, nothing can be posted, so the pictures are downloaded, as the Download label on
 * ViewPage's button says.
 */
public class QueueAllTask extends AsyncTask<Void, String, Exception>
{
	private BasicActivity context;
	private ArrayList<MobileBlog> items;
	private boolean queue;
	private boolean download;
	private ProgressDialog dialog;

	public QueueAllTask(BasicActivity context, ArrayList<MobileBlog> items, boolean queue, boolean download)
	{
		this.context = context;
		this.items = items;
		this.queue = queue;
		// When the user is logged out, download mode is forced whatever the caller asked.
		this.download = download || !Session.loggedIn(context);
	}

	@Override
	protected Exception doInBackground(Void... params)
	{
		try
		{
			if (download)
			{
				// Each picture's URL is wrapped as a photo whose only size, alt and original, is
				// that URL. No progress is published in this mode.
				for (MobileBlog b : items)
				{
					Photo.AltSize original = new Photo.AltSize();
					original.setUrl(b.getAvatarUrl());
					Photo photo = new Photo();
					photo.setAlt_sizes(new Photo.AltSize[] { original });
					photo.setOriginal_size(original);
					Session.downloadSilent(context, null, new MobilePhoto(photo));
				}
			}
			else
			{
				User user = Session.getUser(context);
				boolean twitterOverride = Session.getSettings(context).getBoolean("post.twitteroverride", false);
				for (MobileBlog b : items)
				{
					// The dialog shows the URL being posted.
					publishProgress(b.getAvatarUrl());
					// Each picture is posted with an empty caption, and queue chooses the queue
					// over publishing. The first exception stops the loop: earlier pictures stay
					// posted and the rest are skipped.
					JTumblr.instance.postPic(user, b.getAvatarUrl(), "", twitterOverride, queue);
				}
			}
			return null;
		}
		catch (Exception e)
		{
			Log.e(this.getClass().getName(), "background", e);
			return e;
		}
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		if (dialog != null) dialog.setMessage(String.valueOf(values[0]));
	}

	@Override
	protected void onPreExecute()
	{
		dialog = BasicActivity.showProgressDialog(context, "", context.getString(R.string.pleasewait));
	}

	@Override
	protected void onPostExecute(Exception exception)
	{
		try
		{
			// A dismiss that throws, for example after the window is gone, is ignored.
			if (dialog.isShowing()) dialog.dismiss();
		}
		catch (Exception e)
		{
		}
		if (exception == null)
		{
			BasicActivity.showMessage(context, R.string.finished);
			// The screen closes only after every item went through. On an error it stays open.
			context.finish();
		}
		else
		{
			// An IOException shows the network message; any other exception shows the
			// unknown-error message.
			BasicActivity.showMessage(context, exception instanceof IOException ? R.string.error_network : R.string.error_unknown);
		}
	}
}
