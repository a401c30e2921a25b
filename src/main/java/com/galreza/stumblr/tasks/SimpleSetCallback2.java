package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImage;

/**
 * Puts the thumbnail of a finished GetUserPhotoJob (the blog grids of
 * TodayGridAdapter2) into its view on the handler's thread,
 * unless the cell was rebound to another item while the job ran.
 */
public class SimpleSetCallback2 implements Callback<GetUserPhotoJob>
{
	private Handler handler;

	public SimpleSetCallback2(Handler handler)
	{
		this.handler = handler;
	}

	public void started(GetUserPhotoJob job)
	{
	}

	public void finished(GetUserPhotoJob job)
	{
		// The URL must be the same string the adapter put in the tag. A null tag never matches.
		if (job.getUrl().equals(job.getImageView().getTag()))
		{
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}

	public void failed(GetUserPhotoJob job)
	{
	}
}
