package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.astrientlabs.android.cache.CacheHelper;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * LoadImageJob over a local picture: the URL is a file: or content: Uri, read straight from the
 * device (sampled down to the requested size when one is given) instead of the network, so there
 * is no disk cache.
 */
public class LoadFileJob extends LoadImageJob
{
	public LoadFileJob(Object key, BasicActivity context, ImageView imageView, String url, Callback<LoadImageJob> callback, int width, int height, boolean cacheable)
	{
		super(key, context, imageView, url, callback, width, height, cacheable);
	}

	@Override
	public void run()
	{
		// If the view now shows another URL, or the activity is dead or finishing, the job ends
		// without reporting either finished or failed.
		if (!this.tagsMatch() || this.context.dead || this.context.isFinishing())
		{
			return;
		}
		bitmap = this.getFromCache();
		if (bitmap == null)
		{
			try
			{
				Uri uri = Uri.parse(url);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decoding takes two passes. The first reads only the picture's bounds, and the
				// second decodes with the sample size computed from them. Unless both requested
				// sizes are above 0, the picture is decoded at full size.
				if (width > 0 && height > 0)
				{
					options.inJustDecodeBounds = true;
					// Each decode opens the Uri again, since a pass uses up its stream.
					decode(uri, options);
					options.inSampleSize = GetPhotoJob.calculateInSampleSize(options, width, height);
					options.inJustDecodeBounds = false;
				}
				bitmap = decode(uri, options);
			}
			catch (Throwable t)
			{
				// A read or decode failure leaves bitmap null, so the job reports failed.
				Log.e(this.getClass().getName(), "run " + url, t);
			}
		}
		if (bitmap != null)
		{
			if (cacheable)
				CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
			// like LoadImageJob, the callback runs on the thread that runs this job
			this.callback.finished(this);
		}
		else
		{
			this.callback.failed(this);
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException
	{
		// A file: Uri is opened by its path; any other scheme goes through the content resolver.
		InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri);
		try
		{
			return BitmapFactory.decodeStream(in, null, options);
		}
		finally
		{
			in.close();
		}
	}
}
