/*
 * Holds one result of the search proxy's reply for Jackson, which fills each field through its
 * setter, so a field stays null or 0 when the reply has no such key. Page results use the title,
 * abstract and URL fields. Image results use the format, size, dimension and thumbnail fields.
 */
package com.galroto.search;

/**
 * One search result: a page (url, title, abstract) or an image (its url and size, its thumbnail,
 * and the page it was found on).
 */
public class SearchResult
{
	private String title;
	/**
	 * Named abstractText because abstract is a Java keyword. getAbstract and setAbstract keep the
	 * JSON property name abstract.
	 */
	private String abstractText;
	private String url;
	private String clickurl;
	private String dispurl;
	private String refererclickurl;
	private String format;
	/**
	 * Kept as the reply's text, unlike width and height, which are bound as ints.
	 */
	private String size;
	private int width;
	private int height;
	/**
	 * The thumbnail has its own URL and its own width and height, separate from those of the full
	 * image.
	 */
	private String thumbnailurl;
	private int thumbnailwidth;
	private int thumbnailheight;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAbstract()
	{
		return abstractText;
	}

	public void setAbstract(String abstractText)
	{
		this.abstractText = abstractText;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getClickurl()
	{
		return clickurl;
	}

	public void setClickurl(String clickurl)
	{
		this.clickurl = clickurl;
	}

	public String getDispurl()
	{
		return dispurl;
	}

	public void setDispurl(String dispurl)
	{
		this.dispurl = dispurl;
	}

	public String getRefererclickurl()
	{
		return refererclickurl;
	}

	public void setRefererclickurl(String refererclickurl)
	{
		this.refererclickurl = refererclickurl;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public String getSize()
	{
		return size;
	}

	public void setSize(String size)
	{
		this.size = size;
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

	public String getThumbnailurl()
	{
		return thumbnailurl;
	}

	public void setThumbnailurl(String thumbnailurl)
	{
		this.thumbnailurl = thumbnailurl;
	}

	public int getThumbnailwidth()
	{
		return thumbnailwidth;
	}

	public void setThumbnailwidth(int thumbnailwidth)
	{
		this.thumbnailwidth = thumbnailwidth;
	}

	public int getThumbnailheight()
	{
		return thumbnailheight;
	}

	public void setThumbnailheight(int thumbnailheight)
	{
		this.thumbnailheight = thumbnailheight;
	}
}
