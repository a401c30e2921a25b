package com.astrientlabs.jtumblr;

import org.codehaus.jackson.annotate.JsonIgnore;

import com.galreza.stumblr.util.Valuelet;

/**
 * A Tumblr post (photo or text) as the v2 API gives it.
 */
public class Post
{
	/** The post types the app tells apart. */
	public enum POST_TYPES
	{
		/**
		 * The constant names are the lowercase type strings Tumblr sends, so name() equals
		 * getType() for these two types; renaming a constant breaks that match.
		 */
		text, photo
	}

	/** The meta tags a text post's HTML may carry for its title, subtitle and pictures. */
	public enum META_TAGS
	{
		iconurl, imageurl, subtitle, title
	}
	/**
	 * Tumblr post ids go beyond the int range, hence long.
	 */
	private long id;
	private String blog_name;
	private String post_url;
	/**
	 * Kept as a String, not POST_TYPES, so a post of any other type still parses instead of
	 * failing on an unknown enum value.
	 */
	private String type;
	private long timestamp;
	/**
	 * Null when the reply has no tags key; Jackson leaves a missing field at its default.
	 */
	private String[] tags;
	private String reblog_key;
	private long note_count;
	private Note[] notes;
	private String title;
	private String body;
	private String caption;
	private String source_title;
	private Photo[] photos;
	/**
	 * 0 until the page fetcher copies the blog's total in; Tumblr does not send it per post.
	 */
	private int total_posts;

	/** What a list row shows for this post; filled by the app, not sent by Tumblr. */
	@JsonIgnore
	public Valuelet valuelet;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getBlog_name()
	{
		return blog_name;
	}

	public void setBlog_name(String blog_name)
	{
		this.blog_name = blog_name;
	}

	public String getPost_url()
	{
		return post_url;
	}

	public void setPost_url(String post_url)
	{
		this.post_url = post_url;
	}

	/** photo or text */
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/** Seconds since the epoch. */
	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public String[] getTags()
	{
		return tags;
	}

	public void setTags(String[] tags)
	{
		this.tags = tags;
	}

	public String getReblog_key()
	{
		return reblog_key;
	}

	public void setReblog_key(String reblog_key)
	{
		this.reblog_key = reblog_key;
	}

	public long getNote_count()
	{
		return note_count;
	}

	public void setNote_count(long note_count)
	{
		this.note_count = note_count;
	}

	/** Only when asked for with notes_info. */
	public Note[] getNotes()
	{
		return notes;
	}

	public void setNotes(Note[] notes)
	{
		this.notes = notes;
	}

	/** Of a text post. */
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/** Of a text post. */
	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	/** Of a photo post. */
	public String getCaption()
	{
		return caption;
	}

	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	public String getSource_title()
	{
		return source_title;
	}

	public void setSource_title(String source_title)
	{
		this.source_title = source_title;
	}

	/** Of a photo post. */
	public Photo[] getPhotos()
	{
		return photos;
	}

	public void setPhotos(Photo[] photos)
	{
		this.photos = photos;
	}

	/** Not Tumblr's: the blog's total, set by the page fetcher. */
	public int getTotal_posts()
	{
		return total_posts;
	}

	public void setTotal_posts(int total_posts)
	{
		this.total_posts = total_posts;
	}
}
