/*
 * Downloads one photo to a temporary file in the app cache, then copies it to external storage,
 * into a folder chosen from the "settings" preferences. doInBackground runs on the caller's
 * thread. download streams the HTTP body and updates bytesRead and contentLength, which other
 * threads can read as progress. cancel() sets a flag that the stream loop checks. The result file
 * is set only when external storage is mounted writable; if the copy fails, the error is logged
 * and the target file is still returned.
 */
package com.galreza.stumblr.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.astrientlabs.android.util.FileUtil;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Download {

	private long bytesRead = -1;
	private AsyncTask.Status status;
	/**
	 * Holds the entity's declared length once the response arrives, then the counted bytes once
	 * the stream completes.
	 */
	private long contentLength = -1;
	private boolean cancelled = false;
	private File file;
	private MobilePhoto mobilePhoto;
	private String blogTitle;
	private Context context;
	
	public Download(Context context, String blogTitle, MobilePhoto mobilePhoto) {
		super();
		this.mobilePhoto = mobilePhoto;
		this.blogTitle = blogTitle;
		this.context = context;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		this.cancelled = true;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public AsyncTask.Status getStatus() {
		return status;
	}

	public void setStatus(AsyncTask.Status status) {
		this.status = status;
	}
	
	public File getFile() {
		return this.file;
	}
	
	public long getBytesRead() {
		return bytesRead;
	}

	public long getContentLength() {
		return contentLength;
	}
	
	public MobilePhoto getMobilePhoto() {
		return mobilePhoto;
	}
	
	protected File doInBackground() {

		// temp location
		File file = new File(context.getCacheDir(), mobilePhoto.getSafeName() + ".tmp");
		
		try {
			// If the original URL fails, the preview URL is tried through a new stream on the same
			// temporary file. A cancellation also lands here, and because the flag stays set, the
			// preview attempt stops after its first read and the outer catch ends the method.
			try {
				download(new FileOutputStream(file), mobilePhoto.getOriginalUrl());
			}
			catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				download(new FileOutputStream(file), mobilePhoto.getPreviewUrl());
			}

			// Only MEDIA_MOUNTED counts as writable, so read-only and all other states skip the
			// copy and leave file null.
			boolean externalStorageWriteable = false;
			String state = Environment.getExternalStorageState(); 
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				externalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				externalStorageWriteable = false;
			} else {
				externalStorageWriteable = false;
			}
			
			if (externalStorageWriteable) {

				File dir = Session.externalDir;
				SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
				String downloadDir = prefs.getString("downloads.dir","");
				
				// A non-empty downloads.dir names a subfolder of the public Downloads directory,
				// which replaces Session.externalDir.
				if (!Strings.isNull(downloadDir)) {
					try {
						dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloadDir);
					} catch (Exception e) {
						Log.e("Download", "blogtitle", e);
					}
				}
				
				Post post = mobilePhoto.getPost();
				// With downloads.group on, a known blog title selects a per-blog subfolder under
				// Session.externalDir, which overrides the downloads.dir choice. With no title
				// passed in, the post's blog name is used first and is then replaced by the blog's
				// title if the lookup succeeds.
				if (prefs.getBoolean("downloads.group", false)) {
					if (blogTitle == null 
							&& post != null)
					{
						blogTitle = post.getBlog_name();
						try {
							Blog blog = JTumblr.instance.getBlog(post.getBlog_name());
							blogTitle = blog.getTitle();
						} catch (Exception e) {
							Log.e("Download", "blogtitle", e);
						}
					}
					if (blogTitle != null) {
						dir = new File(Session.externalDir, Strings.safeName(blogTitle, true));
					}
				}

				dir.mkdirs();
				// The target name comes from the original URL with ".jpg" passed in, even when the
				// preview URL supplied the bytes.
				this.file = new File(dir, Strings.getFileName(mobilePhoto.getOriginalUrl(), true, ".jpg"));

				try {
					FileUtil.copyFile(file, this.file, 4096, true);
				} catch (Exception ex) {
					Log.e(getClass().getName(), ex.getMessage(), ex);
				}	
			}
		} catch (Exception ex) {
			Log.e(getClass().getName(), ex.getMessage(), ex);
		}

		return this.file;
	}

	/**
	 * Each call creates its own DefaultHttpClient. HttpEntity reports a negative length when the
	 * server sends none, so contentLength can be negative until the loop finishes.
	 */
	private void download(FileOutputStream fos, String url) throws ClientProtocolException, IOException {
		HttpGet request = new HttpGet(url);	
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = null;
		response = httpClient.execute(request);
		HttpEntity entity = response.getEntity();
		this.contentLength = entity.getContentLength();
		InputStream is = null;
		try
		{
			is=response.getEntity().getContent();
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			byte buf[] = new byte[4096];
			while (true) {
				int read = is.read(buf);
				// Cancellation is checked per 4096-byte chunk; it ends the download with an error, so
				// the partial file is not copied.
				if (isCancelled()) throw new IOException("cancelled");
				if (read == -1) break;
				fos.write(buf, 0, read);
				this.bytesRead += read;
			}

			bos.flush();
		}
		finally {
			// Both streams are closed here even on failure, so this method owns and closes the
			// caller's FileOutputStream.
			if (is != null)
				is.close();
			if (fos != null)
				fos.close();
		}
		this.contentLength = bytesRead;
	}
}
