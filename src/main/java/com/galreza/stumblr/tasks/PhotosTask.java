/*
 * Fetches one page of a blog's image posts on a background thread and turns it into a flat list of
 * MobilePhoto objects. Each photo keeps a link to its post. The list is cached per blog and page,
 * and the activity's busy flag is raised for the duration. On success the list goes to the
 * activity; on failure a network or generic message is shown.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.prime.ViewBlog;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class PhotosTask extends AsyncTask<Void, Void, Exception>
{
	private ViewBlog activity;
	private MobileBlog blog;
	private List<MobilePhoto> photos;
	private int pageNumber;
	private int pageSize;

	public PhotosTask(ViewBlog activity, MobileBlog blog, int pageNumber, int pageSize)
	{
		this.blog = blog;
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	@Override
	protected Exception doInBackground(Void... params)
	{
		try
		{
			// For blog "kittens", page 2 this is "photos.kittens.2"; pageSize is not part of the
			// key.
			String key = "photos." + blog.getName() + "." + pageNumber;
			// A blog known by its name alone (no post count yet) is fetched, which fills in its title
			// and counts; a cached page would leave them empty.
			photos = blog.getPosts() == 0 ? null : (List<MobilePhoto>) CacheHelper.NETWORK.get(key);
			if (photos == null)
			{
				// Every photo of every post becomes one entry, so a post with three photos adds
				// three in a row.
				photos = new LinkedList<MobilePhoto>();

				for (Post post : blog.getImagePosts(pageNumber, pageSize))
				{
					if (post.getPhotos() != null)
					{
						for (Photo photo : post.getPhotos())
						{
							MobilePhoto mp = new MobilePhoto(photo);
							mp.setPost(post);
							photos.add(mp);
						}
						// The post's own array is cleared after copying, so the posts kept by the
						// photos no longer hold the photo list.
						post.setPhotos(null);
					}
				}
				AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Browse", "Blog", photos.size());
				CacheHelper.NETWORK.put(key, photos);
			}
		}
		catch (Exception e)
		{
			// The exception becomes the task's result and is handled on the UI thread in
			// onPostExecute.
			return e;
		}
		return null;
	}

	public int getPageNumber()
	{
		return pageNumber;
	}

	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	protected void onPreExecute()
	{
		activity.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(Exception exception)
	{
		// The busy flag is cleared before either outcome is handled.
		activity.setBackgroundActivity(false);
		if (exception == null)
		{
			try
			{
				// The task itself goes along so the activity can read which page these photos
				// belong to.
				activity.addResults(this, photos);
			}
			catch (Exception e)
			{
				Log.e("PhotosTask", "addresults", e);
			}
		}
		else
		{
			Log.e(getClass().getName(), exception.getMessage(), exception);
			if (exception instanceof IOException)
			{
				activity.showMessage(R.string.error_network);
			}
			else
			{
				activity.showMessage(R.string.error_unknown);
			}
		}
	}
}
