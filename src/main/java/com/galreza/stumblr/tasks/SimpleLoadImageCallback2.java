package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImage;

/**
 * Puts the bitmap of a finished LoadImageJob2 (the rows of ValueletAdapter) into its view on the
 * handler's thread, unless the row now shows another URL.
 */
public class SimpleLoadImageCallback2 implements Callback<LoadImageJob2>
{
	private Handler handler;

	public SimpleLoadImageCallback2(Handler handler)
	{
		this.handler = handler;
	}

	public void started(LoadImageJob2 job)
	{
	}

	public void finished(LoadImageJob2 job)
	{
		// equals on a null tag is false, so an untagged or rebound row keeps what it shows.
		if (job.getUrl().equals(job.getImageView().getTag()))
		{
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}

	public void failed(LoadImageJob2 job)
	{
	}
}
