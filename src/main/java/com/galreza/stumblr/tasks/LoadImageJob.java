/*
 * Loads an image for an ImageView in three tiers: the shared in-memory THUMBNAILS cache, then a
 * JPEG in the app cache directory, then a network download that is shrunk toward the requested
 * size and saved to disk. run is meant for a worker thread. It gives up unless the view's tag
 * still names this URL and the activity is alive. On success it may store the bitmap in memory and
 * then calls the callback from that same thread. The setFromCache methods are the UI-side fast
 * path: they show a cached bitmap and claim the view by setting its tag. A disk-full failure
 * deletes the oldest cached JPEGs.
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
import com.astrientlabs.android.util.Strings;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoadImageJob implements Runnable, Comparator<File>
{
	protected Callback<LoadImageJob> callback;
	protected ImageView					   imageView;
	protected BasicActivity context;
	protected String						  url;
	/**
	 * An opaque value passed through for the callback's use; this class only returns it from
	 * getKey.
	 */
	protected Object						  key;
	protected Bitmap						  bitmap;
	protected int						  width;
	protected int						  height;
	/**
	 * When false, a loaded bitmap is not put in the in-memory cache, though it may still be
	 * written to disk.
	 */
	protected boolean					  cacheable;
	protected String						  cacheKey;
	
	public LoadImageJob(Object key, BasicActivity context, ImageView imageView, String url, Callback<LoadImageJob> callback, int width, int height, boolean cacheable)
	{
		super();
		this.imageView = imageView;
		this.url = url;
		this.key = key;
		this.callback = callback;
		this.context = context;
		this.height = height;
		this.width = width;
		this.cacheable = cacheable;
		// The same string names both the memory-cache entry and the disk file. Because it includes
		// the size, one URL requested at two sizes yields two separate entries, e.g.
		// img.100.200.<hash>.jpg for height 100 and width 200.
		this.cacheKey = "img."+height+"."+width+"."+(Strings.ifNull(url, "").hashCode())+".jpg";
	}

	public boolean tagsMatch()
	{
		// The view's tag holds the URL it currently wants, so a reused view rejects a job started
		// for an earlier URL; a job without a URL has nothing to load.
		return this.url != null && this.url.equals(this.imageView.getTag());
	}
	
	public boolean setFromCache()
	{
		Bitmap b = this.getFromCache();
		this.imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		this.imageView.setTag(this.url);
		// Returns true when no usable cached bitmap was found, meaning the caller still has to
		// load one.
		return b==null || b.isRecycled();
	}

	public Bitmap getFromCache()
	{
		Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(this.cacheKey);
		if(b!=null && b.isRecycled()) b=null;
		return b;
	}
	
	/**
	 * The view's previous loaded bitmap is recycled after being swapped out, unless it is the one
	 * just set; a drawable from the resources, which other views share, is left alone.
	 */
	public boolean setFromCacheRecycle()
	{
		Drawable d = this.imageView.getDrawable();
		Bitmap b = this.getFromCache();
		this.imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		this.imageView.setTag(this.url);
		try
		{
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
	
	public void run()
	{
		if(this.tagsMatch() && !this.context.dead && !this.context.isFinishing())
		{
			bitmap = this.getFromCache();
			if(bitmap==null || bitmap.isRecycled())
			{
				InputStream in = null;
				try
				{
					File cacheDir = imageView.getContext().getCacheDir();
					File cacheFile = new File(cacheDir, this.cacheKey);
					if(cacheFile.exists()) 
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Purgeable decoding lets the system drop the pixel memory under pressure
						// and decode it again later from the kept input.
						options.inPurgeable = true;
						options.inInputShareable = true;
						this.bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
					}
					if(bitmap == null)
					{
						try
						{
							URL u;
							// Two relative default-picture paths cannot be fetched as given, so
							// they are swapped for one absolute URL from Hosts.url.
							if(url.equals("/graphics/userpic.png") || url.equals("/graphics/nouserphoto.jpg"))
							{
								u = new URL(com.galreza.stumblr.net.Hosts.url("http://500px.com/graphics/userpic.png"));
							}
							else
							{
								u = new URL(this.url);
							}
							DefaultHttpClient client = new DefaultHttpClient();
							HttpGet get = new HttpGet(u.toString());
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
									// Taking the larger ratio keeps both sides at or above the
									// target. For example, a 400x200 bitmap with width 100 and
									// height 100 gives dW 0.25, dH 0.5, scale 0.5, and a 200x100
									// result. A scale of 1 or more leaves the bitmap untouched, so
									// images are never enlarged.
									float scale = Math.max(dH, dW);
									if(scale < 1)
									{
										int newH = Math.round(bitmap.getHeight() * scale);
										int newW = Math.round(bitmap.getWidth() * scale);
										Bitmap tmp = bitmap;
										bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
										// The full-size bitmap is recycled at once, since only the
										// scaled copy is kept.
										tmp.recycle();
									}
								}
								if(Session.getSettings(context).getBoolean("cacahe.enabled", true))
								{
									FileOutputStream out = null;
									try
									{
										int cacheQuality = Session.getSettings(context).getInt("lcache.quality", 80);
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
					Log.e(this.getClass().getName(), "run", t);
					// Only a failure whose text is exactly this disk-full message triggers
					// cleanup. Any other error is just logged, and without a bitmap no callback is
					// made.
					if("java.io.IOException: No space left on device".equals(t.toString()))
					{
						Log.d(t.toString(), "cleaning cache...");
						try
						{
							this.cleanCache();
						}
						catch (Exception cce)
						{
							Log.e(this.getClass().getName(), "run", cce);
						}
					}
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

	@Override
	public int compare(File object1, File object2)
	{
		// Orders files by last-modified time, oldest first, for cleanCache.
		return Double.compare(object1.lastModified(), object2.lastModified());
	}
	private void cleanCache()
	{
		// Deletion stops once at least 2048*1024 bytes (2 MB) have been freed or the files run
		// out. A file that fails to delete does not count toward the total.
		long maxCacheSize = 2048*1024;
		long erased = 0;
        File cacheDir = this.context.getCacheDir();
        File [] files = cacheDir.listFiles();
        // Sorting oldest first makes the loop below delete the least recently written JPEGs;
        // non-JPEG files are skipped.
        Arrays.sort(files, this);
        int stop = files.length;
		// very quickly clear the 2 MB
        for(int i=0; erased < maxCacheSize && i < stop; i++)
        {
        	if(files[i].getName().endsWith(".jpg"))
        	{
        		long length = files[i].length();
            	if(files[i].delete())
            	{
            		erased += length;
            		Log.d(this.getClass().getName(), Strings.getSizeString(erased)+": delete "+files[i].getName()+ " - "+Strings.getSizeString(length));
            	}
        	}
        }
        Log.d(this.getClass().getName(), "Erased cache after: " + Strings.getSizeString(erased));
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
	public Callback<LoadImageJob> getCallback()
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
	 * @return the context
	 */
	public Context getContext()
	{
		return context;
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

	class Notify implements Runnable
	{
		/**
		 * The finished callback wrapped as a Runnable, so completion can be posted to another
		 * thread.
		 */
		public void run()
		{
			callback.finished(LoadImageJob.this);
		}
	}
}
