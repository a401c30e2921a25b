/*
 * Fetches one page of a blog's posts, from the network cache or through JTumblr, and attaches
 * display data to each text and photo post as a Valuelet. Text posts are parsed as HTML for their
 * first image and their meta tags, and photo posts are parsed from their caption. moreData tells
 * the callback whether another page may follow. The callback sees started, then finished or
 * failed. doInForeground runs the same fetch on the calling thread without them.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.PostsResponse;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.util.Valuelet;
import com.galreza.stumblr.view.util.Days;

import java.io.IOException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PostFetcher extends AsyncTask<Void, Void, Exception>
{
	private Callback<PostFetcher> callback;
	private Post[] posts;
	private Context context;
	private int pageNumber;
	private int pageSize;
	private String blogName;
	private boolean moreData = false;
	private JTumblr.PostType type;

	public PostFetcher(Context context, Callback<PostFetcher> callback, String blogName, JTumblr.PostType type, int pageNumber, int pageSize)
	{
		this.context = context;
		this.callback = callback;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.blogName = blogName;
		this.type = type;
	}

	public boolean moreData()
	{
		return moreData;
	}

	public Post[] getPosts()
	{
		return posts;
	}

	public Exception doInForeground()
	{
		// No callback runs on this path; the caller gets any exception back instead of a message.
		return doInBackground(new Void[0]);
	}

	@Override
	protected Exception doInBackground(Void... params)
	{
		try
		{
			String key = "posts." + blogName + "." + pageNumber;
			posts = (Post[]) CacheHelper.NETWORK.get(key);
			if (posts == null)
			{
				// The offset is pageNumber times pageSize, so page 2 of 20 starts at post 40.
				PostsResponse response = JTumblr.instance.getPosts(context, blogName, type, pageNumber * pageSize, pageSize, 21600000L,
						true);
				posts = response.getPosts();
				if (posts == null)
				{
					// getPosts then returns null, and onPostExecute still reports finished.
					moreData = false;
				}
				else
				{
					Resources resources = context.getResources();
					int width = (int) resources.getDimension(R.dimen.avatar_thumbnail_large_width);
					int height = (int) resources.getDimension(R.dimen.avatar_thumbnail_large_height);
					Locale locale = Locale.getDefault();
					for (Post p : posts)
					{
						// Every post carries the blog's total count from the response.
						p.setTotal_posts(response.getResponse().getTotal_posts());
						Valuelet value = new Valuelet();
						Document doc = null;
						if (Post.POST_TYPES.text.toString().equals(p.getType()))
						{
							// The first img in the body becomes a one-photo array, with that URL
							// as both alt and original size, so code reading getPhotos can treat
							// the text post like a photo post.
							doc = Jsoup.parse(p.getBody());
							Elements elements = doc.getElementsByTag("img");
							if (elements != null && elements.size() > 0)
							{
								Element tag = elements.first();
								value.imageUrl = tag.attr("src");
								Photo photo = new Photo();
								photo.setCaption(p.getBody());
								photo.setPostUrl(p.getPost_url());
								Photo.AltSize size = new Photo.AltSize();
								size.setHeight(1000);
								size.setWidth(1000);
								size.setUrl(value.imageUrl);
								photo.setAlt_sizes(new Photo.AltSize[]
								{ size });
								photo.setOriginal_size(size);
								p.setPhotos(new Photo[]
								{ photo });
							}

							// Title falls back to source title, then to the untitled text.
							value.first = Strings.ifNull(Strings.ifNull(p.getTitle(), p.getSource_title()),
									resources.getString(R.string.untitledtext));
							// The timestamp is in seconds and is turned into milliseconds.
							value.third = Days.getDaysString(resources, p.getTimestamp() * 1000l, locale);
							p.valuelet = value;
						}
						else if (Post.POST_TYPES.photo.toString().equals(p.getType()))
						{
							doc = Jsoup.parse(p.getCaption());
							value.first = Strings.ifNull(p.getSource_title(), resources.getString(R.string.untitledphoto));
							Photo[] photos = p.getPhotos();
							if (photos != null)
							{
								// The description is built from the photo count, and the thumbnail
								// uses the large avatar size read above.
								value.third = resources.getString(R.string.untitledphoto_desc, photos.length);
								value.imageUrl = new MobilePhoto(photos[0]).getURL(width, height);
							}
							p.valuelet = value;
						}
						// Meta tags in the parsed HTML override the defaults above, and a later
						// tag of the same name wins; writing to value still works after p.valuelet
						// was assigned, since it is the same object.
						if (doc != null)
						{
							Elements elements = doc.getElementsByTag("meta");
							if (elements != null)
							{
								for (Element tag : elements)
								{
									if (Post.META_TAGS.iconurl.toString().equals(tag.attr("name")))
									{
										value.imageUrl = tag.attr("content");
									}
									else if (Post.META_TAGS.imageurl.toString().equals(tag.attr("name")))
									{
										value.fourth = tag.attr("content");
									}
									else if (Post.META_TAGS.subtitle.toString().equals(tag.attr("name")))
									{
										value.third = tag.attr("content");
									}
									else if (Post.META_TAGS.title.toString().equals(tag.attr("name")))
									{
										value.first = tag.attr("content");
										if (p.getTitle() == null)
										{
											p.setTitle(value.first);
										}
									}
								}
							}
						}
					}
					AnalyticsUtils.getInstance(context).trackEvent("Photos", "Browse", "Blog", posts.length);
					// Posts are cached after this processing, so a cache hit already carries its
					// valuelets and any synthetic photos.
					CacheHelper.NETWORK.put(key, posts);
					moreData = posts.length > 0;
				}
			}
			else
			{
				// a cached page likewise: more may follow unless it was empty
				moreData = posts.length > 0;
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

	protected void onPreExecute()
	{
		callback.started(this);
	}

	@Override
	protected void onPostExecute(Exception exception)
	{
		if (exception == null)
		{
			callback.finished(this);
		}
		else
		{
			// The callback hears of the failure before the message is shown.
			callback.failed(this);
			Log.e(getClass().getName(), exception.getMessage(), exception);
			if (exception instanceof IOException)
			{
				BasicActivity.showMessage(context, R.string.error_network);
			}
			else
			{
				BasicActivity.showMessage(context, R.string.error_unknown);
			}
		}
	}
}
