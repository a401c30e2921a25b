package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImage;

/**
 * Puts the thumbnail of a finished Get500PhotoJob (the 500px grids of
 * Photos500GridAdapter) into its view on the handler's thread,
 * unless the cell was rebound to another item while the job ran.
 */
public class SimpleSet500Callback implements Callback<Get500PhotoJob>
{
	private Handler handler;

	public SimpleSet500Callback(Handler handler)
	{
		this.handler = handler;
	}

	public void started(Get500PhotoJob job)
	{
	}

	public void finished(Get500PhotoJob job)
	{
		// The URL must be the same string the adapter put in the tag. A null tag never matches.
		if (job.getUrl().equals(job.getImageView().getTag()))
		{
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}

	public void failed(Get500PhotoJob job)
	{
	}
}
