/*
 * Loads a tag's thumbnail into an ImageView and reports the result to a callback. run checks the
 * in-memory thumbnail cache first. On a miss it tries a JPEG file in the app cache directory, and
 * only then downloads the first photo of a post tagged with tag. Both the memory entry and the
 * file are named by cacheKey. run goes ahead only while the view is tagged with url, which
 * setFromCache and setFromCacheRecycle set, and it leaves its result in bitmap for the callback to
 * read.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoadTagImageJob implements Runnable
{
	protected ImageView imageView;
	protected String tag;
	protected Object key;
	protected Callback<LoadTagImageJob> callback;
	protected BasicActivity context;
	protected int height;
	protected int width;
	protected String url;
	protected boolean cacheable;
	/**
	 * Result of run; it stays null after a failure and is what getBitmap hands to the callback.
	 */
	protected Bitmap bitmap;
	protected String cacheKey;

	public LoadTagImageJob(Object key, String url, BasicActivity context, ImageView imageView, String tag, Callback<LoadTagImageJob> callback,
			int width, int height, boolean cacheable)
	{
		this.imageView = imageView;
		this.tag = tag;
		this.key = key;
		this.callback = callback;
		this.context = context;
		this.height = height;
		this.width = width;
		this.cacheable = cacheable;
		this.url = url;
		// Names both the memory entry and the disk file: a 100 high, 80 wide request gives
		// "img.100.80." plus the tag's hash plus ".jpg", so each size of a tag is stored apart.
		this.cacheKey = "img." + height + "." + width + "." + tag.hashCode() + ".jpg";
	}

	public boolean tagsMatch()
	{
		// A reused view tagged with another url gives false, so a stale job leaves that view
		// alone.
		return url.equals(imageView.getTag());
	}

	public boolean setFromCache()
	{
		Bitmap b = getFromCache();
		imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		imageView.setTag(url);
		// True means nothing usable was cached and a load is still needed, the opposite sense of
		// setFromCacheRecycle.
		return b == null;
	}

	public Bitmap getFromCache()
	{
		Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(cacheKey);
		// A recycled bitmap can no longer be drawn, so it counts as a miss.
		if (b != null && b.isRecycled())
		{
			b = null;
		}
		return b;
	}

	/**
	 * Unlike setFromCache, this returns true when a usable bitmap was found, and it recycles the
	 * loaded bitmap the view showed before, unless that is the one just set.
	 */
	public boolean setFromCacheRecycle()
	{
		Drawable d = imageView.getDrawable();
		Bitmap b = getFromCache();
		imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		imageView.setTag(url);
		try
		{
			// The old bitmap is recycled only after the view has been given its new drawable, so
			// the view never draws a recycled bitmap; a resource drawable, shared with other views,
			// is left alone.
			if (d instanceof AstrientBitmapDrawable)
			{
				Bitmap bm = ((BitmapDrawable) d).getBitmap();
				if (bm != null && bm != b)
				{
					bm.recycle();
				}
			}
		}
		catch (Exception e)
		{
			Log.e("TGA", "recycle", e);
		}
		return b != null && !b.isRecycled();
	}

	public void run()
	{
		// When the view has moved on or the activity is dead or finishing, run returns without
		// calling the callback at all; otherwise it ends in failed or finished, and any Throwable
		// is logged and ends as failed.
		if (tagsMatch() && !context.dead && !context.isFinishing())
		{
			bitmap = getFromCache();

			if (bitmap == null)
			{
				try
				{
					File cacheDir = imageView.getContext().getCacheDir();
					File cacheFile = new File(cacheDir, cacheKey);
					if (cacheFile.exists())
					{
						BitmapFactory.Options o = new BitmapFactory.Options();
						// These flags let the platform drop the decoded pixels and decode them
						// again from the file data when memory runs low.
						o.inPurgeable = true;
						o.inInputShareable = true;
						bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), o);
					}
					if (bitmap == null)
					{
						User user = Session.getUser(context);
						Post[] posts = JTumblr.instance.getTaggedPosts(user, tag, System.currentTimeMillis(), 1, "raw");
						if (posts != null)
						{
							String rurl = null;
							for (Post post : posts)
							{
								Photo[] photos = post.getPhotos();
								if (photos != null)
								{
									// Only the first post with a photo array is used, and only its
									// first photo, at the job's size.
									rurl = new MobilePhoto(photos[0]).getURL(width, height);
									break;
								}
							}
							if (rurl != null)
							{
								DefaultHttpClient httpClient = new DefaultHttpClient();
								HttpGet httpGet = new HttpGet(rurl);
								InputStream inputStream = null;
								try
								{
									inputStream = httpClient.execute(httpGet).getEntity().getContent();
									bitmap = BitmapFactory.decodeStream(inputStream);
									if (bitmap != null)
									{
										if (height > 0 && width > 0)
										{
											float dH = (float) height / (float) bitmap.getHeight();
											float dW = (float) width / (float) bitmap.getWidth();
											// The larger ratio keeps the whole target box covered,
											// and only shrinking happens: 400 wide by 300 high
											// into 100 by 100 gives dH 0.333, dW 0.25, scale
											// 0.333, so 133 by 100.
											float scale = Math.max(dH, dW);
											if (scale < 1f)
											{
												int newH = Math.round(bitmap.getHeight() * scale);
												int newW = Math.round(bitmap.getWidth() * scale);
												Bitmap old = bitmap;
												bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
												// The full-size download is freed once the scaled
												// copy exists.
												old.recycle();
											}
										}
										if (Session.getSettings(context).getBoolean("cacahe.enabled", true))
										{
											FileOutputStream fos = null;
											try
											{
												// The file is written only after a fresh download,
												// at a quality that defaults to 80.
												int quality = Session.getSettings(context).getInt("lcache.quality", 80);

												fos = new FileOutputStream(cacheFile);
												bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
											}
											finally
											{
												if (fos != null)
												{
													fos.close();
												}
											}
										}
									}
								}
								finally
								{
									if (inputStream != null)
									{
										try
										{
											inputStream.close();
										}
										catch (IOException ioe)
										{
										}
									}
								}
							}
						}
					}
				}
				catch (Throwable t)
				{
					Log.e(getClass().getName(), "run", t);
				}
			}
			if (bitmap == null)
			{
				callback.failed(this);
			}
			else
			{
				if (cacheable)
				{
					// Putting the bitmap in memory before finished lets a later setFromCache for
					// the same tag and size find it.
					CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
				}
				callback.finished(this);
			}
		}
	}

	public ImageView getImageView()
	{
		return imageView;
	}

	public Callback<LoadTagImageJob> getCallback()
	{
		return callback;
	}

	public Object getKey()
	{
		return key;
	}

	public String getUrl()
	{
		return url;
	}

	public Context getContext()
	{
		return context;
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	class Notify implements Runnable
	{
		public void run()
		{
			callback.finished(LoadTagImageJob.this);
		}
	}
}
