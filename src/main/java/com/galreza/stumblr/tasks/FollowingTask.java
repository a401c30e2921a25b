package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.prime.ViewBlog;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one page of the blogs a blog follows, for ViewBlog's strip and its following page. Many
 * blogs do not share that list; then the list is empty and nothing is shown, with no message.
 */
public class FollowingTask extends AsyncTask<Void, Void, List<MobileBlog>>
{
	private ViewBlog activity;
	private MobileBlog blog;
	private int pageNumber;
	private int pageSize;

	public FollowingTask(ViewBlog activity, MobileBlog blog, int pageNumber, int pageSize)
	{
		this.activity = activity;
		this.blog = blog;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	@Override
	protected List<MobileBlog> doInBackground(Void... params)
	{
		List<MobileBlog> blogs = new ArrayList<MobileBlog>();
		try
		{
			// The offset is pageNumber * pageSize. For example, page 2 with a page size of 20
			// starts at 40.
			for (Blog b : JTumblr.instance.getFollowing(blog.getName(), pageNumber * pageSize, pageSize))
			{
				blogs.add(new MobileBlog(b));
			}
		}
		catch (Exception e)
		{
			// A failure is logged, and the list built so far, often empty, is still returned. The
			// screen then looks the same as for a blog that hides its list.
			Log.e(getClass().getName(), "background " + blog.getName(), e);
		}
		return blogs;
	}

	@Override
	protected void onPreExecute()
	{
		activity.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(List<MobileBlog> blogs)
	{
		activity.setBackgroundActivity(false);
		// This runs on every completion, empty list included.
		activity.addResults(this, blogs);
	}
}
