package com.galreza.stumblr.net;

/**
 * A comment on an object of the app (a blog or a tag), as the app's comment server stores and
 * lists it. emailAddress carries the writer's country code; created is in milliseconds.
 */
public class ObjectCommentRecord
{
	private String objectId;
	private String objectType;
	private String name;
	private String imageURL;
	private String emailAddress;
	private String comment;
	/**
	 * Defaults to the time this object was made, in milliseconds since the epoch. setCreated
	 * replaces it.
	 */
	private long created = System.currentTimeMillis();
	/**
	 * This stays 0 until it is set; only 1 and 2 are documented on getStatus.
	 */
	private int status;

	public String getObjectId()
	{
		return objectId;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	public String getObjectType()
	{
		return objectType;
	}

	public void setObjectType(String objectType)
	{
		this.objectType = objectType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getImageURL()
	{
		return imageURL;
	}

	public void setImageURL(String imageURL)
	{
		this.imageURL = imageURL;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public long getCreated()
	{
		return created;
	}

	public void setCreated(long created)
	{
		this.created = created;
	}

	/** 1 once the server took it, 2 when it refused. */
	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
}
