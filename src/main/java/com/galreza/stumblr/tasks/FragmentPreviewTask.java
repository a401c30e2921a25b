/*
 * Loads a full preview image for one MobilePhoto as an AsyncTask and reports each stage through
 * FragmentPreviewCallback. doInBackground takes a non-mutable bitmap from the preview cache if
 * present. Otherwise it downloads the photo into cacheFile when that file is missing or empty,
 * reads the bounds, and decodes the file. While it does so it fills the progress fields that
 * update callbacks read through the getters. With a bitmap and a live activity it also fetches the
 * post's notes when only a count is known. onPostExecute wraps the result for getImage and calls
 * finished, even when loading failed.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FragmentPreviewTask extends AsyncTask<Void, Void, Bitmap> {

	/**
	 * started comes before the background work, update on each progress publish, and finished at
	 * the end; getActivity may return null, which stops loading.
	 */
	public interface FragmentPreviewCallback {

		public void update(FragmentPreviewTask fragmentPreviewTask);

		public void finished(FragmentPreviewTask fragmentPreviewTask);

		public void started(FragmentPreviewTask fragmentPreviewTask);

		public Activity getActivity(FragmentPreviewTask fragmentPreviewTask);
	}

	private FragmentPreviewCallback callback;
	private MobilePhoto mobilePhoto;
	private File cacheFile;
	private AstrientBitmapDrawable image;
	/**
	 * totalRead and length describe the current download; image size and type are set from the
	 * bounds decode before the full decode.
	 */
	private long totalRead;
	private long length;
	private int imageHeight;
	private int imageWidth;
	private String imageType;

	public FragmentPreviewTask(FragmentPreviewCallback callback, MobilePhoto mobilePhoto, File cacheFile) {
		super();
		this.callback = callback;
		this.mobilePhoto = mobilePhoto;
		this.cacheFile = cacheFile;
	}

	/**
	 * Runs on a background thread; any error is logged and the method returns whatever bitmap it
	 * has, possibly null.
	 */
	@Override
	protected Bitmap doInBackground(Void... arg0) {
		Bitmap bitmap = null;
		int _maxWidth = 1000;
		int _maxHeight = 1000;
		Activity a = callback.getActivity(this);
		String url = mobilePhoto.getPreviewUrl();
		bitmap = (Bitmap) CacheHelper.PREVIEWS.get(url);
		try {
			boolean proxyBooru = Session.getSettings(a).getBoolean("browse.proxybooruimages", false);
			// Mutable cached bitmaps are decoded again from the file rather than reused.
			if (bitmap == null || bitmap.isMutable()) {
				if (a != null) {
					BitmapFactory.Options options = null;
					try {
						if (!cacheFile.exists() || cacheFile.length() == 0) {
							// Tagged photos go through an image proxy that limits the image to the
							// 1000x1000 maximum, but only when the proxy setting is on.
							if (mobilePhoto.getTags() != null && proxyBooru) {
								url = "http://imageproxy.example/imageproxy?key=YOUR_PROXY_KEY&f=JPEG&u="
										+ URLEncoder.encode(url) + "&w=" + _maxWidth + "&h=" + _maxHeight;
								download(cacheFile, com.galreza.stumblr.net.Hosts.url(url));
							} else {
								download(cacheFile, url);
							}
						}
						options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						// With inJustDecodeBounds set only the size and MIME type are read, so the
						// update callback can show them before the pixels are decoded.
						BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
						imageHeight = options.outHeight;
						imageWidth = options.outWidth;
						imageType = options.outMimeType;
						this.publishProgress();
						options.inSampleSize = GetPhotoJob.calculateInSampleSize(options, _maxWidth, _maxHeight);
						options.inJustDecodeBounds = false;
						// full size first, then fall back to sampled decoding on low memory
						try {
							bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
						} catch (OutOfMemoryError e) {

							try {
								bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
							} catch (OutOfMemoryError e1) {
								// As a last resort the sample size is raised by one, halving or
								// further shrinking each side relative to the previous attempt; an
								// error here reaches the outer OutOfMemoryError catch.
								options.inSampleSize++;
								bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
							}
						}
					} catch (OutOfMemoryError e) {
						Log.e(getClass().getName(), e.getMessage(), e);
					}
				}
			}
		} catch (Throwable error) {
			Log.e(getClass().getName(), error.getMessage(), error);
		}

		// The activity is read again because it may have gone away during the download and decode.
		a = callback.getActivity(this);
		if (bitmap != null && a != null) {
			try {
				Post post = mobilePhoto.getPost();

				// Notes are loaded only when the post reports a count but has none yet, and the
				// fetched post's notes are copied onto the existing post.
				if (post != null && post.getNotes() == null && post.getNote_count() > 0) {

					Session.getSettings(callback.getActivity(this)).getBoolean("preview.showrebloggers", false);
					boolean showRebloggers = true;
					if (showRebloggers) {
						Post nPost = JTumblr.instance.getPost(post.getBlog_name(), post.getId());
						post.setNotes(nPost.getNotes());
					}
				}
			} catch (Throwable error) {
				Log.e(getClass().getName(), error.getMessage(), error);
			}
		}

		return bitmap;
	}

	@Override
	protected void onPreExecute() {
		callback.started(this);
	}

	/**
	 * Uses the photo's own thumbnail first, then the thumbnail cache keyed by its thumbnail URL;
	 * returns null if neither exists or an error occurs.
	 */
	public AstrientBitmapDrawable getThumbnail() {
		AstrientBitmapDrawable image = null;
		try {
			if (mobilePhoto.getThumbnail() != null) {
				image = new AstrientBitmapDrawable(mobilePhoto.getThumbnail());
			} else {
				Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(mobilePhoto.getThumbnailUrl());
				if (b != null) {
					image = new AstrientBitmapDrawable(b);
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
		return image;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// finished is called even with a null bitmap, in which case getImage stays null.
		if (bitmap != null) {
			image = new AstrientBitmapDrawable(bitmap);
		}
		callback.finished(this);
	}

	public AstrientBitmapDrawable getImage() {
		return image;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		callback.update(this);
	}

	/**
	 * The file is opened before the request, so a failed request can leave an empty file, which
	 * the check above then downloads again; an error reply is not written to it, and a download
	 * that breaks off deletes the file.
	 */
	private void download(File file, String path) throws ClientProtocolException, IOException {
		FileOutputStream fos = new FileOutputStream(file);
		HttpGet get = new HttpGet(path);
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(get);
		HttpEntity entity = response.getEntity();
		// A length that is unknown to the entity stays negative.
		length = entity.getContentLength();
		InputStream is = null;
		try {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(response.getStatusLine().getReasonPhrase());
			}
			is = entity.getContent();
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			byte[] buf = new byte[4096];
			int read = 0;
			int chunks = 0;
			while ((read = is.read(buf)) != -1) {
				fos.write(buf, 0, read);
				totalRead += read;
				// Progress is published on the first read and then every fourth read, to limit
				// callbacks.
				if (chunks++ % 4 == 0) {
					publishProgress();
				}
			}

			bos.flush();
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	public long getTotalRead() {
		return totalRead;
	}

	public long getLength() {
		return length;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public String getImageType() {
		return imageType;
	}
}
