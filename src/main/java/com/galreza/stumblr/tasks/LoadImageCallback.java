package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImage;

/**
 * Puts the bitmap of a finished LoadImageJob into its view on the handler's thread, unless the
 * view was rebound to another URL while the job ran.
 */
public class LoadImageCallback implements Callback<LoadImageJob>
{
	protected Handler handler;

	public LoadImageCallback(Handler handler)
	{
		this.handler = handler;
	}

	public void started(LoadImageJob job)
	{
	}

	public void finished(LoadImageJob job)
	{
		// The tag holds the URL the view was last bound to. If it differs, the view was reused and
		// this bitmap is dropped.
		if (job.getUrl().equals(job.getImageView().getTag()))
		{
			// finished runs on the job's thread, so the view is set through the handler.
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}

	public void failed(LoadImageJob job)
	{
	}
}
