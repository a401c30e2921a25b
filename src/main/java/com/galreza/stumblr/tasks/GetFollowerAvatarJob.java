/*
 * Loads a blog's small avatar on a background thread and hands it back to the UI side. The blog's
 * stored thumbnail is reused while it is still usable. Otherwise a JPEG in the app cache directory
 * is tried, and failing that the avatar URL is downloaded and, if the setting allows, written to
 * that file. Any usable result is stored back on the blog, and a SetImage runnable is posted to
 * the given handler, which tells the owning activity that its data changed.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.astrientlabs.android.util.Strings;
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

public class GetFollowerAvatarJob implements Runnable
{
	private ImageView  imageView;
	private MobileBlog blog;
	private Handler    handler;
	private Context context;
	public GetFollowerAvatarJob(Context context, ImageView imageView, MobileBlog blog, Handler handler)
	{
		super();
		this.imageView = imageView;
		this.blog = blog;
		this.handler = handler;
		this.context = context;
	}

	public void run()
	{
		String url = this.blog.getSmallAvatarUrl();
		Bitmap bitmap = this.blog.getThumbnail();
		// A blog without a name, or one whose thumbnail is still live, skips all loading, and the
		// existing bitmap goes straight to the post step below.
		if(!Strings.isNull(this.blog.getName()) && (bitmap == null || bitmap.isRecycled()))
		{
			File cacheDir = imageView.getContext().getCacheDir();
			// The file name depends only on the URL's hash, so every view of the same avatar
			// shares one cached file.
			File cacheFile = new File(cacheDir, "f_"+url.hashCode()+".jpg");
			InputStream in = null;
			try
			{
				// use the cached file if present and decodable, otherwise download it
				if(!cacheFile.exists() || (bitmap = BitmapFactory.decodeFile(cacheFile.getPath()))==null)
				{
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response = client.execute(get);
					in = response.getEntity().getContent();
					bitmap = BitmapFactory.decodeStream(in);
					if(bitmap != null && Session.getSettings(context).getBoolean("cacahe.enabled", true))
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
			catch (OutOfMemoryError outOfMemory)
			{
				// Failures are only logged, after asking for a garbage collection on
				// out-of-memory. The job then posts whatever bitmap it holds, which is null if
				// decoding never succeeded.
				Log.e(this.getClass().getName(), outOfMemory.getMessage(), outOfMemory);
				Runtime.getRuntime().gc();
			}
			catch (Throwable t)
			{
				Log.e(this.getClass().getName(), t.getMessage(), t);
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

		if(bitmap != null && !bitmap.isRecycled())
		{
			this.blog.setThumbnail(bitmap);
			this.handler.post(new SetImage(this.imageView, bitmap));
		}
	}

	class SetImage implements Runnable
	{
		Bitmap	  bitmap;
		ImageView	 imageView;
		
		public SetImage(ImageView imageView, Bitmap bitmap)
		{
			super();
			this.bitmap = bitmap;
			this.imageView = imageView;
		}

		public void run()
		{
			// This only notifies the activity through dataChanged rather than setting the view
			// itself. It does nothing once the bitmap is recycled or when the context is not a
			// BasicActivity.
			if(!bitmap.isRecycled() && context instanceof BasicActivity)
			{
				((BasicActivity)context).dataChanged(this);
			}
		}
	}
}
