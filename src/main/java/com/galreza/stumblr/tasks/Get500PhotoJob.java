package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.galroto.px.Photo500;
import com.galreza.stumblr.prime.BasicActivity;

/**
 * GetPhotoJob for a 500px photo of Photos500GridAdapter: its image_url is both the view's tag
 * and the image fetched, and the thumbnail is kept on the Photo500.
 */
public class Get500PhotoJob extends GetPhotoJob
{
	private Photo500 photo;
	private Callback<Get500PhotoJob> callback;

	public Get500PhotoJob(BasicActivity activity, ImageView imageView, Photo500 photo, Handler handler, Callback<Get500PhotoJob> callback, int width, int height)
	{
		// The image_url serves as both url and fetchUrl, so no size variant is requested. load
		// still scales the result to width by height.
		super(activity, imageView, handler, width, height, photo.getImage_url(), photo.getImage_url());
		this.photo = photo;
		this.callback = callback;
	}

	@Override
	protected Bitmap getThumbnail()
	{
		return photo.getThumbnail();
	}

	@Override
	protected void setThumbnail(Bitmap bitmap)
	{
		// This is called on the handler's thread, like the two callbacks below.
		photo.setThumbnail(bitmap);
	}

	@Override
	protected void notifyFinished()
	{
		callback.finished(this);
	}

	@Override
	protected void notifyFailed()
	{
		callback.failed(this);
	}
}
