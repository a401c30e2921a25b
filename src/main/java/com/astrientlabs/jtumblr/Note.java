package com.astrientlabs.jtumblr;

/**
 * One note of a post (a like or a reblog), as /v2/blog/{blog}/posts?notes_info=true gives it.
 */
public class Note
{
	/**
	 * Field names follow the JSON keys, so Jackson binds them through the getters and setters;
	 * renaming a field or accessor changes the key read.
	 */
	private String type;
	private String blog_name;
	private long timestamp;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getBlog_name()
	{
		return blog_name;
	}

	public void setBlog_name(String blog_name)
	{
		this.blog_name = blog_name;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}
}
