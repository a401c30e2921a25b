package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the thumbnail of one photo of a grid from the disk cache or the network, scaled down so
 * it still covers the cell, and keeps it on the photo. Get500PhotoJob and GetUserPhotoJob do the
 * same for a 500px photo and a blog's avatar.
 */
public class GetPhotoJob implements Runnable
{
	protected BasicActivity activity;
	protected ImageView imageView;
	protected Handler handler;
	protected int width;
	protected int height;
	/** What the adapter tagged the view with; the callback compares it with the view's tag. */
	protected String url;
	/** The image fetched for the cell. */
	protected String fetchUrl;
	protected Bitmap bitmap;
	private MobilePhoto photo;
	private Callback<GetPhotoJob> callback;

	public GetPhotoJob(BasicActivity activity, ImageView imageView, MobilePhoto photo, Handler handler, Callback<GetPhotoJob> callback, int width, int height)
	{
		// The view is matched on the original URL, while the size-specific URL is fetched and
		// names the cache file.
		this(activity, imageView, handler, width, height, photo.getOriginalUrl(), photo.getURL(width, height));
		this.photo = photo;
		this.callback = callback;
	}

	protected GetPhotoJob(BasicActivity activity, ImageView imageView, Handler handler, int width, int height, String url, String fetchUrl)
	{
		this.activity = activity;
		this.imageView = imageView;
		this.handler = handler;
		this.width = width;
		this.height = height;
		this.url = url;
		this.fetchUrl = fetchUrl;
	}

	protected Bitmap getThumbnail()
	{
		return photo.getThumbnail();
	}

	protected void setThumbnail(Bitmap bitmap)
	{
		photo.setThumbnail(bitmap);
	}

	protected void notifyFinished()
	{
		callback.finished(this);
	}

	protected void notifyFailed()
	{
		callback.failed(this);
	}

	/**
	 * Shows the item's own live thumbnail and returns false; returns true when the item has none,
	 * so the job must be queued. The view's previous bitmap is not recycled here: the adapters
	 * have already put the item's own bitmap into the view.
	 */
	public boolean setFromCacheRecycle()
	{
		Bitmap b = getThumbnail();
		if (b != null && !b.isRecycled())
		{
			bitmap = b;
			imageView.setImageDrawable(new AstrientBitmapDrawable(b));
			return false;
		}
		return true;
	}

	public void run()
	{
		// Nothing is done when the cell was rebound to another item or the screen is closing.
		if (url == null || !url.equals(imageView.getTag()) || activity.dead || activity.isFinishing())
		{
			// Returning here posts nothing, so neither callback runs for a dropped job.
			return;
		}
		try
		{
			// Throwable is caught so that errors while decoding, such as running out of memory,
			// still end in notifyFailed.
			bitmap = load();
		}
		catch (Throwable t)
		{
			Log.e(getClass().getName(), "run " + fetchUrl, t);
		}
		// The item and the callback are changed on the handler's thread, where the screens
		// recycle the thumbnails.
		handler.post(new Runnable()
		{
			public void run()
			{
				if (bitmap != null)
				{
					setThumbnail(bitmap);
					notifyFinished();
				}
				else
				{
					notifyFailed();
				}
			}
		});
	}

	protected Bitmap load() throws IOException
	{
		// The same file name as LoadImageJob's, so both share the disk cache of a URL and size.
		File cacheFile = new File(activity.getCacheDir(), "img." + height + "." + width + "." + fetchUrl.hashCode() + ".jpg");
		// A cached file that fails to decode falls through to the network and is written again.
		if (cacheFile.exists())
		{
			Bitmap b = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			if (b != null)
			{
				return b;
			}
		}
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(new HttpGet(fetchUrl));
		// Any status other than 200 fails the job through the IOException.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
		{
			throw new IOException(response.getStatusLine().getReasonPhrase());
		}
		byte[] data = EntityUtils.toByteArray(response.getEntity());
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, so the sample size is known before any pixels are
		// decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		// For a 2000 by 1600 image and a 200 by 200 cell, sample size 8 decodes it at 250 by 200.
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// Data that is not an image decodes to null, which run reports as a failure.
		if (b == null)
		{
			return null;
		}
		// With no cell size, the decoded image is kept at full size and sampled at 1.
		if (width > 0 && height > 0)
		{
			// shrink so the image still covers the cell; never enlarge
			float scale = Math.max((float) width / b.getWidth(), (float) height / b.getHeight());
			// A 300 by 300 image for a 200 by 200 cell gets sample 1 and scale 0.667, so it ends
			// at 200 by 200. A scale of 1 or more leaves the bitmap as decoded.
			if (scale < 1)
			{
				Bitmap tmp = b;
				b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * scale), Math.round(b.getHeight() * scale), false);
				// The larger decode is freed at once, since only the scaled copy is kept.
				tmp.recycle();
			}
		}
		// The file is written only when the cache setting is on. JPEG quality comes from
		// lcache.quality, which defaults to 80.
		if (Session.getSettings(activity).getBoolean("cacahe.enabled", true))
		{
			FileOutputStream out = new FileOutputStream(cacheFile);
			try
			{
				b.compress(Bitmap.CompressFormat.JPEG, Session.getSettings(activity).getInt("lcache.quality", 80), out);
			}
			finally
			{
				// The stream is also closed when compress throws; that exception then fails the
				// job.
				out.close();
			}
		}
		return b;
	}

	/**
	 * The largest power of two by which the image in options (outWidth, outHeight) can be sampled
	 * down while both sides stay at least reqWidth by reqHeight; 1 when either is 0 or less.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0)
		{
			// For 2000 by 1600 against 200 by 200, the halves 1000/800, 500/400 and 250/200 pass
			// and 125/100 fails, so the result is 8.
			while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
			{
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public ImageView getImageView()
	{
		return imageView;
	}

	public String getUrl()
	{
		return url;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}
}
