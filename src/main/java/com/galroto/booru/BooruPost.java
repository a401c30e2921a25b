/*
 * Bean that Booru's Jackson mapper fills from one entry of a post list; the field and accessor
 * names keep the JSON keys' underscores so that Jackson's bean naming matches them, e.g.
 * getFile_url maps to file_url.
 */
package com.galroto.booru;

/**
 * One post of an image board: the file and its smaller versions (jpeg, preview) with their sizes,
 * its rating ("s" safe, "q" questionable, "e" explicit), author, source and space-separated tags.
 */
public class BooruPost
{
	private String rating;
	private String tags;
	private String author;
	private String source;
	/**
	 * The full-size file; jpeg_url and preview_url hold its smaller versions, and Booru's mapper
	 * skips any key that has no field here.
	 */
	private String file_url;
	/**
	 * Size of the file as the board reports it; it reads as 0 when the key is absent.
	 */
	private int file_size;
	private int width;
	private int height;
	private String jpeg_url;
	private String preview_url;
	/**
	 * Dimensions of the preview image, kept apart from the width and height of the full file.
	 */
	private int preview_width;
	private int preview_height;

	public String getRating()
	{
		return rating;
	}

	public void setRating(String rating)
	{
		this.rating = rating;
	}

	/**
	 * All tags in one space-separated string, as the board sends them.
	 */
	public String getTags()
	{
		return tags;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public String getFile_url()
	{
		return file_url;
	}

	public void setFile_url(String file_url)
	{
		this.file_url = file_url;
	}

	public int getFile_size()
	{
		return file_size;
	}

	public void setFile_size(int file_size)
	{
		this.file_size = file_size;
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

	public String getJpeg_url()
	{
		return jpeg_url;
	}

	public void setJpeg_url(String jpeg_url)
	{
		this.jpeg_url = jpeg_url;
	}

	public String getPreview_url()
	{
		return preview_url;
	}

	public void setPreview_url(String preview_url)
	{
		this.preview_url = preview_url;
	}

	public int getPreview_width()
	{
		return preview_width;
	}

	public void setPreview_width(int preview_width)
	{
		this.preview_width = preview_width;
	}

	public int getPreview_height()
	{
		return preview_height;
	}

	public void setPreview_height(int preview_height)
	{
		this.preview_height = preview_height;
	}
}
