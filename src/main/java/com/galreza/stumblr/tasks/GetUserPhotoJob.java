package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.galreza.stumblr.net.Hosts;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.prime.BasicActivity;

/**
 * GetPhotoJob for a blog of TodayGridAdapter2: its avatar URL is both the view's tag and the
 * image fetched, and the thumbnail is kept on the MobileBlog.
 */
public class GetUserPhotoJob extends GetPhotoJob
{
	private MobileBlog blog;
	private Callback<GetUserPhotoJob> callback;

	public GetUserPhotoJob(BasicActivity activity, ImageView imageView, MobileBlog blog, Handler handler, Callback<GetUserPhotoJob> callback, int width, int height)
	{
		// The avatar URL is passed as given for the tag check and made absolute only as the
		// address to fetch, so callbacks compare against what the adapter set.
		super(activity, imageView, handler, width, height, blog.getAvatarUrl(), absolute(blog.getAvatarUrl()));
		this.blog = blog;
		this.callback = callback;
	}

	/** A 500px user without a picture has a path on its site, as LoadImageJob reads it. */
	private static String absolute(String url)
	{
		return url != null && url.startsWith("/") ? Hosts.url("http://500px.com" + url) : url;
	}

	@Override
	protected Bitmap getThumbnail()
	{
		// The thumbnail lives on the MobileBlog rather than on the job, so it outlives this job.
		return blog.getThumbnail();
	}

	@Override
	protected void setThumbnail(Bitmap bitmap)
	{
		blog.setThumbnail(bitmap);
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
