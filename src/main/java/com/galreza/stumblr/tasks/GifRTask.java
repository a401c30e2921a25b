package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Note;
import com.astrientlabs.jtumblr.Post;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.prime.ViewPhoto;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Loads the notes of the photo's post when they are not there yet and hands up to 12 of the
 * blogs that reblogged it, shuffled, to ViewPhoto's rebloggers strip. ViewPhoto checks its own
 * setting before starting it.
 */
public class GifRTask extends AsyncTask<Void, Void, List<MobileBlog>>
{
	private ViewPhoto activity;
	private MobilePhoto mobilePhoto;

	public GifRTask(ViewPhoto activity, MobilePhoto mobilePhoto)
	{
		this.activity = activity;
		this.mobilePhoto = mobilePhoto;
	}

	/**
	 * Gives null when the photo has no post, when there are still no notes after the fetch, or on
	 * any failure, which is logged. That null goes to addResults as it is.
	 */
	@Override
	protected List<MobileBlog> doInBackground(Void... params)
	{
		try
		{
			Post post = mobilePhoto.getPost();
			if (post == null)
			{
				return null;
			}
			// Notes are fetched only when the post has none but counts some. They are stored on
			// the post, so a later run skips the request.
			if (post.getNotes() == null && post.getNote_count() > 0)
			{
				Post nPost = JTumblr.instance.getPost(post.getBlog_name(), post.getId());
				post.setNotes(nPost.getNotes());
			}
			if (post.getNotes() == null)
			{
				return null;
			}
			List<MobileBlog> blogs = new LinkedList<MobileBlog>();
			Set<String> names = new HashSet<String>();
			for (Note note : post.getNotes())
			{
				// likes are notes too; only the blogs that reblogged it, each once
				if (!"reblog".equals(note.getType()) || !names.add(note.getBlog_name())) continue;
				Blog b = new Blog();
				b.setName(note.getBlog_name());
				blogs.add(new MobileBlog(b));
			}
			// The list is shuffled before the cut, so a post with many rebloggers shows a
			// different 12 each time.
			Collections.shuffle(blogs);
			if (blogs.size() > 12) blogs = blogs.subList(0, 12);
			return blogs;
		}
		catch (Throwable e)
		{
			Log.e(this.getClass().getName(), "background", e);
			return null;
		}
	}

	@Override
	protected void onPreExecute()
	{
		activity.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(List<MobileBlog> blogs)
	{
		// The busy state is cleared before results are handed on, whether or not there are any.
		activity.setBackgroundActivity(false);
		activity.addResults(this, blogs);
	}
}
