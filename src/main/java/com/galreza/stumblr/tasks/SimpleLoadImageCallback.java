package com.galreza.stumblr.tasks;

import android.os.Handler;

/**
 * The LoadImageCallback under the name the blog lists and photo screens hold: the bitmap goes into
 * the view only, and the adapter is not told, since FollowAdapter queues a job on every bind.
 */
public class SimpleLoadImageCallback extends LoadImageCallback
{
	/**
	 * Same tag check and handler post as LoadImageCallback.
	 */
	public SimpleLoadImageCallback(Handler handler)
	{
		super(handler);
	}
}
