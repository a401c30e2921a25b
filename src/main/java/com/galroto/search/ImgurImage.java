package com.galroto.search;

/**
 * One image of an Imgur gallery. The smaller sizes are the link with a size letter before the
 * extension (abc.jpg, abcm.jpg).
 */
public class ImgurImage
{
	/** Imgur's thumbnail letters: small square, big square, small, medium, large, huge. */
	public enum ThumbnailSize
	{
		/**
		 * name() is the letter put into the URL, so renaming a constant changes the URL.
		 */
		s, b, t, m, l, h
	}

	private String id;
	private String title;
	private String link;
	private int width;
	private int height;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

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

	public String getUrl(ThumbnailSize size)
	{
		// link must not be null. A link whose last segment has no dot is returned unchanged. When
		// there is no dot and no slash, both indexes are -1, and -1 <= -1 also returns the link.
		int dot = link.lastIndexOf('.');
		if (size == null || dot <= link.lastIndexOf('/'))
			return link;
		return link.substring(0, dot) + size.name() + link.substring(dot);
	}

	public String getPageUrl()
	{
		return "https://imgur.com/gallery/" + id;
	}
}
