/*
 * Holds one media item of an Instagram listing as Jackson binds it. The item's own fields come
 * through getters and setters. The caption and images come through nested classes whose field
 * names are the reply's keys, and each single image through public fields with no accessors.
 */
package com.galroto.search;

/**
 * One Instagram media item: its type ("image" or "video"), its page, tags, caption and images.
 */
public class InstagramData
{
	private String type;
	private String link;
	private String[] tags;
	/**
	 * This is null when the reply carries no caption object, so reading its text needs a null
	 * check first.
	 */
	private Caption caption;
	private Images images;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public String[] getTags()
	{
		return tags;
	}

	public void setTags(String[] tags)
	{
		this.tags = tags;
	}

	public Caption getCaption()
	{
		return caption;
	}

	public void setCaption(Caption caption)
	{
		this.caption = caption;
	}

	public Images getImages()
	{
		return images;
	}

	public void setImages(Images images)
	{
		this.images = images;
	}

	/**
	 * The caption text.
	 */
	public static class Caption
	{
		private String text;

		public String getText()
		{
			return text;
		}

		public void setText(String text)
		{
			this.text = text;
		}
	}

	/**
	 * The item's images by resolution.
	 */
	public static class Images
	{
		private Image low_resolution;
		private Image standard_resolution;

		public Image getLow_resolution()
		{
			return low_resolution;
		}

		public void setLow_resolution(Image low_resolution)
		{
			this.low_resolution = low_resolution;
		}

		public Image getStandard_resolution()
		{
			return standard_resolution;
		}

		public void setStandard_resolution(Image standard_resolution)
		{
			this.standard_resolution = standard_resolution;
		}
	}

	/**
	 * One image: its URL and size.
	 */
	public static class Image
	{
		/**
		 * These public fields are bound directly. Width and height stay 0 if the reply omits them.
		 */
		public String url;
		public int width;
		public int height;
	}
}
