package com.galreza.stumblr.net;

import android.graphics.Bitmap;

import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.jsoup.Jsoup;

/**
 * A photo as the screens show it: the photo with its post (null for photos of other sources), the
 * thumbnail once loaded, and the URL of the size that fits a view. Its JSON is the photo and the
 * post.
 */
public class MobilePhoto
{
	private Photo photo;
	private Post post;
	private Bitmap thumbnail;
	private boolean alreadyQueued = false;

	public MobilePhoto()
	{
	}

	public MobilePhoto(Photo photo)
	{
		this.photo = photo;
	}

	public Photo getPhoto()
	{
		return photo;
	}

	public void setPhoto(Photo photo)
	{
		this.photo = photo;
	}

	public Post getPost()
	{
		return post;
	}

	public void setPost(Post post)
	{
		this.post = post;
	}

	@JsonIgnore
	public Bitmap getThumbnail()
	{
		return thumbnail;
	}

	@JsonIgnore
	public void setThumbnail(Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	@JsonIgnore
	public boolean isAlreadyQueued()
	{
		return alreadyQueued;
	}

	@JsonIgnore
	public void setAlreadyQueued(boolean alreadyQueued)
	{
		this.alreadyQueued = alreadyQueued;
	}

	/**
	 * The URL of the smallest size at least width by height; the largest size when none is, so
	 * getURL(0, 0) is the smallest of all.
	 */
	public String getURL(int width, int height)
	{
		Photo.AltSize best = null;
		Photo.AltSize largest = null;
		// sizes() skips entries without a URL and adds the original size, so the original competes
		// too.
		for (Photo.AltSize size : sizes())
		{
			if (largest == null || area(size) > area(largest))
			{
				largest = size;
			}
			// Both sides must reach the request, and the smallest area wins. With sizes 75x75,
			// 250x250 and 500x500, getURL(100, 100) picks 250x250.
			if (size.getWidth() >= width && size.getHeight() >= height && (best == null || area(size) < area(best)))
			{
				best = size;
			}
		}
		// If no size is big enough, the largest is used. With no sizes at all the result is null.
		if (best == null)
		{
			best = largest;
		}
		return best == null ? null : best.getUrl();
	}

	/** The original size's URL (the largest size when there is no original). */
	@JsonIgnore
	public String getOriginalUrl()
	{
		Photo.AltSize original = photo == null ? null : photo.getOriginal_size();
		// No size reaches Integer.MAX_VALUE on both sides, so this falls back to the largest size.
		return original != null && original.getUrl() != null ? original.getUrl() : getURL(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/** For the full-screen pages. */
	@JsonIgnore
	public String getPreviewUrl()
	{
		return getURL(500, 500);
	}

	/** For the wide grid rows. */
	@JsonIgnore
	public String getMidUrl()
	{
		return getURL(250, 250);
	}

	/** For the grid cells, and the key of the loaded thumbnail. */
	@JsonIgnore
	public String getThumbnailUrl()
	{
		return getURL(100, 100);
	}

	/** The page the photo comes from. */
	@JsonIgnore
	public String getPostUrl()
	{
		if (photo != null && photo.getPostUrl() != null)
		{
			return photo.getPostUrl();
		}
		return post == null ? null : post.getPost_url();
	}

	/** The photo's own caption, else its post's (HTML) as plain text. */
	@JsonIgnore
	public String getCaption()
	{
		String caption = photo == null ? null : photo.getCaption();
		// An empty photo caption also falls back to the post's caption.
		if ((caption == null || caption.length() == 0) && post != null && post.getCaption() != null)
		{
			caption = Jsoup.parse(post.getCaption()).text();
		}
		return caption;
	}

	@JsonIgnore
	public String getTags()
	{
		return photo == null ? null : photo.getTags();
	}

	@JsonIgnore
	public boolean isGif()
	{
		String url = getOriginalUrl();
		// The query string is dropped before the extension test, so ".../a.GIF?x=1" counts as a
		// GIF.
		return url != null && url.toLowerCase().split("\\?")[0].endsWith(".gif");
	}

	/**
	 * A file-safe name for the photo: a hash of its URL and the URL's last part, as in
	 * "1f3a9c2-photo12_1280.jpg", so two photos whose URLs end alike get different names.
	 */
	@JsonIgnore
	public String getSafeName()
	{
		String url = getOriginalUrl();
		if (url == null)
		{
			return "photo";
		}
		String last = url.split("\\?")[0];
		// Every character other than letters, digits, dot, underscore and hyphen becomes "_".
		last = last.substring(last.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// hashCode may be negative; toHexString then gives the eight hex digits of its
		// two's-complement form.
		return Integer.toHexString(url.hashCode()) + "-" + last;
	}

	private List<Photo.AltSize> sizes()
	{
		// A new list is built on every call, so callers may change it freely.
		List<Photo.AltSize> sizes = new ArrayList<Photo.AltSize>();
		if (photo != null)
		{
			if (photo.getAlt_sizes() != null)
			{
				for (Photo.AltSize size : photo.getAlt_sizes())
				{
					if (size != null && size.getUrl() != null)
					{
						sizes.add(size);
					}
				}
			}
			if (photo.getOriginal_size() != null && photo.getOriginal_size().getUrl() != null)
			{
				sizes.add(photo.getOriginal_size());
			}
		}
		return sizes;
	}

	private static long area(Photo.AltSize size)
	{
		// The width is widened to long before multiplying, so large sizes cannot overflow int.
		return (long) size.getWidth() * size.getHeight();
	}
}
