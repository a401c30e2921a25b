/*
 * Loads an image for an ImageView from the in-memory THUMBNAILS cache, a JPEG in the app cache
 * directory, or the network, in that order. Downloads are scaled toward the requested size and
 * saved to disk when the setting allows. It follows the same steps as LoadImageJob, with three
 * differences: liveness comes from the Symbiot's alive flag, settings are read through the view's
 * own context, and a failed load is only logged, with no cache cleanup. run belongs on a worker
 * thread and calls the callback from that thread only when it obtained a bitmap.
 */
package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.Symbiot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoadImageJob2 implements Runnable
{
	protected Callback<LoadImageJob2> callback;
	protected ImageView					   imageView;
	/**
	 * Its alive flag gates run; once the flag is false, a queued job does nothing.
	 */
	protected Symbiot symbiot;
	protected String						  url;
	protected Object						  key;
	protected Bitmap						  bitmap;
	protected int						  width;
	protected int						  height;
	protected boolean					  cacheable;
	protected String						  cacheKey;
	
	public LoadImageJob2(Object key, Symbiot symbiot, ImageView imageView, String url, Callback<LoadImageJob2> callback, int width, int height, boolean cacheable)
	{
		super();
		this.imageView = imageView;
		this.url = url;
		this.key = key;
		this.callback = callback;
		this.symbiot = symbiot;
		this.height = height;
		this.width = width;
		this.cacheable = cacheable;
		// Height, width and the URL's hash form both the memory-cache key and the disk file name,
		// so each size of an image is cached separately. The URL must not be null here.
		this.cacheKey = "img."+height+"."+width+"."+(url.hashCode())+".jpg";
	}

	public boolean tagsMatch()
	{
		// The view's tag holds the URL it currently wants, so a job for a view since reused for
		// another URL stops here.
		return this.url.equals(this.imageView.getTag());
	}
	
	public boolean setFromCache()
	{
		Bitmap b = this.getFromCache();
		this.imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		this.imageView.setTag(this.url);
		// Returns true only when a usable cached bitmap was set; on false the caller still needs
		// to run a load.
		return b!=null && !b.isRecycled();
	}
	
	public boolean setFromCacheRecycle()
	{
		Drawable d = this.imageView.getDrawable();
		Bitmap b = this.getFromCache();
		this.imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		this.imageView.setTag(this.url);
		try
		{
			// Only the AstrientBitmapDrawable previously set by this class is recycled, and not when
			// it holds the cached bitmap just set again; other drawables are left alone.
			if(d instanceof AstrientBitmapDrawable)
			{
				BitmapDrawable bd = (BitmapDrawable)d;
				Bitmap bm = bd.getBitmap();
				if(bm != null && bm != b) 
					bm.recycle();
			}
		}
		catch (Exception e)
		{
			Log.e("TGA", "recycle", e);
		}
		return b!=null && !b.isRecycled();
	}
		
	public Bitmap getFromCache()
	{
		Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(this.cacheKey);
		if(b!=null && b.isRecycled()) b=null;
		return b;
	}
	public void run()
	{
		if(this.tagsMatch() && this.symbiot.alive)
		{
			bitmap = this.getFromCache();
			// getFromCache already maps a recycled bitmap to null, so a null check alone decides
			// whether to load.
			if(bitmap==null)
			{
				InputStream in = null;
				try
				{
					File cacheDir = imageView.getContext().getCacheDir();
					File cacheFile = new File(cacheDir, this.cacheKey);
					if(cacheFile.exists()) 
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;
						options.inInputShareable = true;
						this.bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
					}
					if(bitmap == null)
					{
						try
						{
							boolean proxy = false;
							if(proxy)
								url = com.galreza.stumblr.net.Hosts.url("http://proxy.example/imageproxy?key=PROXY_KEY&f=JPEG&u="+URLEncoder.encode(url)+"&w="+width+"&h="+height);
							DefaultHttpClient client = new DefaultHttpClient();
							HttpGet get = new HttpGet(url);
							HttpResponse response = client.execute(get);
							in = response.getEntity().getContent();
							bitmap = BitmapFactory.decodeStream(in);
							if(bitmap != null)
							{
								if(height > 0 && width > 0)
								{
									// shrink so the image still covers the requested size
									float dH = (float)height / bitmap.getHeight();
									float dW = (float)width / bitmap.getWidth();
									// The larger ratio keeps both sides at or above the target.
									// For example, a 300x600 bitmap with width 150 and height 150
									// gives dW 0.5, dH 0.25, scale 0.5, and a 150x300 result. A
									// scale of 1 or more leaves the bitmap unscaled.
									float scale = Math.max(dH, dW);
									if(scale < 1)
									{
										int newH = Math.round(bitmap.getHeight() * scale);
										int newW = Math.round(bitmap.getWidth() * scale);
										Bitmap tmp = bitmap;
										bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
										// The original is recycled immediately, because only the
										// scaled copy is kept and cached.
										tmp.recycle();
									}
								}
								if(Session.getSettings(imageView.getContext()).getBoolean("cacahe.enabled", true))
								{
									FileOutputStream out = null;
									try
									{
										int cacheQuality = Session.getSettings(imageView.getContext()).getInt("lcache.quality", 80);
										out = new FileOutputStream(cacheFile);
										bitmap.compress(Bitmap.CompressFormat.JPEG, cacheQuality, out);
									}
									finally
									{
										if(out != null) out.close();
									}
								}
							}
						}
						finally
						{
							if(in != null)
							{
								try
								{
									in.close();
								}
								catch (IOException e)
								{
									// ignore
								}
							}
						}
					}
				}
				catch (Throwable t)
				{
					// Failures are only logged. The callback below still runs if a bitmap was
					// decoded before the error.
					Log.e(this.getClass().getName(), "run", t);
				}
			}
			if(bitmap != null)
			{
				if(cacheable)
					CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
				this.callback.finished(this);
			}
		}
	}

	/**
	 * @return the imageView
	 */
	public ImageView getImageView()
	{
		return imageView;
	}

	/**
	 * @return the callback
	 */
	public Callback<LoadImageJob2> getCallback()
	{
		return callback;
	}

	/**
	 * @return the key
	 */
	public Object getKey()
	{
		return key;
	}

	/**
	 * @return the url
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * @return the height
	 */
	public int getHeight()
	{
		return height;
	}

	/**
	 * @return the width
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * @return the cacheable
	 */
	public boolean isCacheable()
	{
		return cacheable;
	}

	/**
	 * @return the bitmap
	 */
	public Bitmap getBitmap()
	{
		return bitmap;
	}
}
