/*
 * Fetches one page of liked posts, either the signed-in user's or a given blog's, and flattens
 * them into a list of photos for the ViewLikes activity. Each page is kept in the network cache
 * under a key built from the blog and page number, so asking for the same page again skips the
 * network. Results, or an error message, are delivered on the UI thread in onPostExecute.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.ViewLikes;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class LikesTask extends AsyncTask<Void, Void, Exception>
{
	private List<MobilePhoto>	 photos;
	private ViewLikes	 activity;
	private int				   pageNumber;
	private int					  pageSize;
	private Blog				 blog;

	public LikesTask(ViewLikes activity, Blog blog, int pageNumber, int pageSize)
	{
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.blog = blog;
	}

	protected Exception doInBackground(Void... arg0)
	{
		try 
		{
			// For example, page 2 of the user's own likes uses the key likes.user.2 and requests
			// pageSize posts starting at offset 2*pageSize.
			String key = "likes."+(blog==null?"user":blog.getName())+"."+pageNumber;
			photos = (List<MobilePhoto>)CacheHelper.NETWORK.get(key);
			if(photos == null)
			{
				Post[] posts = null;
				if(blog==null)
					posts = JTumblr.instance.getLikes(Session.getUser(activity), pageNumber*pageSize, pageSize);
				else
					posts = JTumblr.instance.getLikes(blog, pageNumber*pageSize, pageSize);
				// When the call returns null, photos stays null, nothing is cached, and addResults
				// receives null.
				if(posts != null)
				{
					this.photos = new LinkedList<MobilePhoto>();
					for (Post post : posts)
					{
						if(post.getPhotos() != null)
						{
							for (Photo photo : post.getPhotos())
							{
								MobilePhoto mphoto = new MobilePhoto(photo);
								mphoto.setPost(post);
								photos.add(mphoto);
							}
							// Each post yields one MobilePhoto per photo, each pointing back at
							// its post, and the post's own photo array is then cleared. Posts
							// without photos add nothing.
							post.setPhotos(null);
						}
					}
					AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Browse", "Likes", photos.size());
					CacheHelper.NETWORK.put(key, photos);
				}
			}
		} 
		catch (Exception e) 
		{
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

	@Override
	protected void onPreExecute()
	{
		this.activity.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(Exception result)
	{
		this.activity.setBackgroundActivity(false);
		if(result == null)
		{
			this.activity.addResults(this, photos);
		}
		else
		{
			Log.e(this.getClass().getName(), result.getMessage(), result);
			if(result instanceof IOException)
			{
				this.activity.showMessage(R.string.error_network);
			}
			else
			{
				this.activity.showMessage(R.string.error_unknown);
			}
		}
	}
}
