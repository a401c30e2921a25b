/*
 * Loads one image into an ImageView for a fragment, using an in-memory thumbnail cache, then a
 * JPEG file in the app cache directory, then an HTTP download. Callers can first try setFromCache
 * or setFromCacheRecycle, which tag the view with the URL. run then gives up silently if the
 * view's tag no longer matches or the fragment is gone. On success run stores the bitmap in the
 * memory cache when cacheable and calls callback.finished with this job, whose getters then expose
 * the bitmap and request.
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
import com.galreza.stumblr.prime.BasicFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FragmentLoadImageJob implements Runnable {

	protected ImageView imageView;
	protected String url;
	protected Object key;
	protected Callback<FragmentLoadImageJob> callback;
	protected BasicFragment fragment;
	protected Bitmap bitmap;
	protected int width;
	protected int height;
	protected boolean cacheable;
	protected String cacheKey;

	public FragmentLoadImageJob(Object key, BasicFragment fragment, ImageView imageView,
			String url, Callback<FragmentLoadImageJob> callback, int width, int height, boolean cacheable) {
		super();
		this.imageView = imageView;
		this.url = url;
		this.key = key;
		this.callback = callback;
		this.fragment = fragment;
		this.height = height;
		this.width = width;
		this.cacheable = cacheable;
		// The size is part of the key, so one URL requested at different sizes gets separate
		// memory and disk entries, e.g. "img.100.200.<url hash>.jpg" for height 100 and width 200.
		cacheKey = "img." + height + "." + width + "." + url.hashCode() + ".jpg";
	}

	/**
	 * A recycled ImageView may have been re-tagged with another URL; a mismatch makes run do
	 * nothing, so a slow load never overwrites the newer image.
	 */
	public boolean tagsMatch() {
		return url.equals(imageView.getTag());
	}

	/**
	 * On a miss the view gets a drawable wrapping null. Returns true when no usable bitmap was
	 * cached, meaning the image still has to be loaded.
	 */
	public boolean setFromCache() {
		Bitmap b = getFromCache();
		imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		imageView.setTag(url);
		return b == null || b.isRecycled();
	}

	/**
	 * The old drawable is captured before the replacement is set, and its bitmap is recycled only
	 * afterwards, so the view never draws a recycled bitmap; recycle errors are only logged.
	 */
	public boolean setFromCacheRecycle() {
		Drawable d = imageView.getDrawable();
		Bitmap b = getFromCache();
		imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		imageView.setTag(url);
		try {
			if (d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) d;
				Bitmap bm = bd.getBitmap();
				if (bm != null) {
					bm.recycle();
				}
			}
		} catch (Exception e) {
			Log.e("TGA", "recycle", e);
		}

		return b == null || b.isRecycled();
	}

	public Bitmap getFromCache() {
		Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(cacheKey);
		// A recycled bitmap left in the cache is treated as a miss.
		if (b != null && b.isRecycled()) {
			b = null;
		}
		return b;
	}

	@Override
	public void run() {
		// Checks run cheapest first: tag, fragment state, memory cache, disk file, then network.
		if (tagsMatch()) {
			if (!fragment.dead && fragment.getActivity() != null) {
				bitmap = getFromCache();
				if (bitmap == null) {
					try {
						File fCache = imageView.getContext().getCacheDir();
						File f = new File(fCache, cacheKey);
						if (f.exists()) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPurgeable = true;
							options.inInputShareable = true;
							bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
						}
						if (bitmap == null) {
							InputStream in = null;
							try {
								DefaultHttpClient client = new DefaultHttpClient();
								HttpGet req = new HttpGet(url);
								HttpResponse rsp = client.execute(req);
								in = rsp.getEntity().getContent();
								bitmap = BitmapFactory.decodeStream(in);
								if (bitmap != null) {
									// shrink so the image just covers the requested size
									if (height > 0 && width > 0) {
										float dH = ((float) height) / bitmap.getHeight();
										float dW = ((float) width) / bitmap.getWidth();
										float d = Math.max(dH, dW);
										if (d < 1.0f) {
											int h = Math.round((float) (bitmap.getHeight()) * d);
											int w = Math.round((float) (bitmap.getWidth()) * d);
											bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
										}
									}
									// The scaled bitmap is written under cacheKey, so the next run
									// finds it at the disk check; JPEG quality comes from
									// settings, default 80.
									if (Session.getSettings(fragment.getActivity()).getBoolean("cacahe.enabled", true)) {
										int qual = Session.getSettings(fragment.getActivity()).getInt(
												"lcache.quality", 80);
										FileOutputStream fos = null;
										try {
											fos = new FileOutputStream(f);
											bitmap.compress(Bitmap.CompressFormat.JPEG, qual, fos);
										} finally {
											if (fos != null)
												fos.close();
										}
									}
								}
							} finally {
								try {
									if (in != null)
										in.close();
								} catch (IOException ioe) {
									// ignore
								}
							}
						}
					} catch (Throwable e) {
						Log.e(getClass().getName(), "run", e);
					}
				}

				// A failed load calls no callback; the callback runs on whatever thread executed
				// this job.
				if (bitmap != null) {
					if (cacheable) {
						CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
					}
					callback.finished(this);
				}
			}
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public Callback<FragmentLoadImageJob> getCallback() {
		return callback;
	}

	public Object getKey() {
		return key;
	}

	public String getUrl() {
		return url;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Wraps the finished callback for this job as a Runnable, so it can be posted to another
	 * thread.
	 */
	class Notify implements Runnable {
		@Override
		public void run() {
			callback.finished(FragmentLoadImageJob.this);
		}
	}

}
