/*
 * Loads a blog avatar on a worker thread and posts it to the view through a Handler. A thumbnail
 * already held by the blog is reused unless fullsize is set. Otherwise the job tries a JPEG in the
 * cache directory, then downloads and, for thumbnails, scales to 256x256 and saves. If nothing
 * loads it returns without touching the view.
 */
package com.galreza.stumblr.tasks;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetAvatarJob implements Runnable {

	/**
	 * Runs on the Handler's thread: sets the image, then asks the owning screen to refresh, so
	 * list rows holding the view redraw.
	 */
	class SetImage implements Runnable {

		Bitmap bitmap;
		ImageView imageView;

		public SetImage(ImageView imageView, Bitmap bitmap) {
			super();
			this.bitmap = bitmap;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
			imageView.invalidate();
			if (context instanceof BasicActivity) {
				((BasicActivity) context).dataChanged(this);
			} else if (context instanceof ListActivity) {
				// Adapter refresh failures are swallowed so a screen in an odd state cannot break
				// image display.
				try {
					ListActivity la = (ListActivity) context;
					ListAdapter adapter = la.getListView().getAdapter();
					if (adapter instanceof ArrayAdapter) {
						((ArrayAdapter<?>) adapter).notifyDataSetChanged();
					}

				} catch (Exception e) {

				}
			}
		}
	}

	private ImageView imageView;
	private MobileBlog blog;
	private Handler handler;
	/**
	 * Defaults to false; it must be set before run, since it picks both the reuse path and the
	 * cache file name.
	 */
	private boolean fullsize;
	private Context context;
	private String url;

	public GetAvatarJob(Context context, ImageView imageView, MobileBlog blog, Handler handler) {
		super();
		this.imageView = imageView;
		this.blog = blog;
		this.handler = handler;
		this.context = context;
		// This form always loads the blog's own avatar URL; the other constructor takes any URL.
		this.url = blog.getAvatarUrl();

	}

	public GetAvatarJob(Context context, String url, ImageView imageView, MobileBlog blog, Handler handler) {
		super();
		this.imageView = imageView;
		this.blog = blog;
		this.handler = handler;
		this.context = context;
		this.url = url;

	}

	public boolean isFullsize() {
		return fullsize;
	}

	public void setFullsize(boolean fullsize) {
		this.fullsize = fullsize;
	}

	@Override
	public void run() {
		try {
			Bitmap bitmap = null;
			if (!fullsize) {
				bitmap = blog.getThumbnail();
			}
			if (bitmap == null || bitmap.isRecycled()) {

				File fCache = imageView.getContext().getCacheDir();
				// Thumbnail and full-size copies of one URL use different files, e.g. "u_<url
				// hash>.false.jpg" for the thumbnail.
				String id = "u_" + url.hashCode() + "." + fullsize + ".jpg";
				File f = new File(fCache, id);
				InputStream in = null;
				try {
					if (f.exists()) {
						// An unreadable file decodes to null and falls through to the download.
						bitmap = BitmapFactory.decodeFile(f.getPath());
					}
					if (bitmap == null) {
						DefaultHttpClient client = new DefaultHttpClient();
						HttpGet req = new HttpGet(url);
						HttpResponse rsp = client.execute(req);
						in = rsp.getEntity().getContent();
						bitmap = BitmapFactory.decodeStream(in);
						if (bitmap != null) {
							if (!fullsize) {
								// Thumbnails are forced to 256x256 whatever the source aspect
								// ratio. The source bitmap is recycled because only the copy is
								// kept; a source already 256x256 comes back as the copy itself.
								Bitmap b = Bitmap.createScaledBitmap(bitmap, 256, 256, false);
								if (b != bitmap) bitmap.recycle();
								bitmap = b;
							}
							// Saving follows the cache setting, with JPEG quality from settings,
							// default 80.
							if (Session.getSettings(context).getBoolean("cacahe.enabled", true)) {
								int qual = Session.getSettings(context).getInt("lcache.quality", 80);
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
					}
				} catch (IOException ioe) {
					Log.e(getClass().getName(), ioe.getMessage(), ioe);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {

						}
					}
				}
				// No image means no post, leaving the view unchanged.
				if (bitmap == null) {
					return;
				}
			}

			// Storing the thumbnail on the blog lets later jobs for the same blog skip disk and
			// network.
			if (!fullsize) {
				blog.setThumbnail(bitmap);
			}
			handler.post(new SetImage(imageView, bitmap));
		} catch (Throwable error) {
			Log.e(getClass().getName(), error.getMessage(), error);
		}
	}

}
