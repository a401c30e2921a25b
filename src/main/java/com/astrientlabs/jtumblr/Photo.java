package com.astrientlabs.jtumblr;

/**
 * One photo of a photo post: its caption, its sizes and the original. postUrl and tags are not
 * Tumblr's: the other sources fill them, and they travel with the photo in its JSON.
 */
public class Photo
{
	private String caption;
	/**
	 * The accessor names keep the JSON keys (alt_sizes, original_size), so Jackson binds them as
	 * they stand; renaming one stops it being filled.
	 */
	private AltSize[] alt_sizes;
	private AltSize original_size;
	/**
	 * Not marked JsonIgnore, so postUrl and tags are written and read with the photo like Tumblr's
	 * own fields.
	 */
	private String postUrl;
	private String tags;

	public String getCaption()
	{
		return caption;
	}

	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	public AltSize[] getAlt_sizes()
	{
		return alt_sizes;
	}

	public void setAlt_sizes(AltSize[] alt_sizes)
	{
		this.alt_sizes = alt_sizes;
	}

	public AltSize getOriginal_size()
	{
		return original_size;
	}

	public void setOriginal_size(AltSize original_size)
	{
		this.original_size = original_size;
	}

	public String getPostUrl()
	{
		return postUrl;
	}

	public void setPostUrl(String postUrl)
	{
		this.postUrl = postUrl;
	}

	public String getTags()
	{
		return tags;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}

	/**
	 * One size of a photo.
	 */
	public static class AltSize
	{
		/**
		 * int fields stay 0 when the source gives no size.
		 */
		private int width;
		private int height;
		private String url;

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}
	}
}
