package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImage;

/**
 * Puts the thumbnail of a finished GetPhotoJob (the photo grids of
 * PhotosGridAdapter) into its view on the handler's thread,
 * unless the cell was rebound to another item while the job ran.
 */
public class SimpleSetCallback implements Callback<GetPhotoJob>
{
	private Handler handler;

	public SimpleSetCallback(Handler handler)
	{
		this.handler = handler;
	}

	public void started(GetPhotoJob job)
	{
	}

	public void finished(GetPhotoJob job)
	{
		// The URL must be the same string the adapter put in the tag. A null tag never matches.
		if (job.getUrl().equals(job.getImageView().getTag()))
		{
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}

	public void failed(GetPhotoJob job)
	{
	}
}
