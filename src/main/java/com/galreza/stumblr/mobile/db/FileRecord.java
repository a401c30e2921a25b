package com.galreza.stumblr.mobile.db;

/**
 * A seed list offered by the seeds service: a named set of blogs (fetched by its guid) with who
 * shared it, its size and how often it was opened.
 */
public class FileRecord
{
	/**
	 * The id the list is fetched by. This class is not a Record and has no table.
	 */
	private String guid;
	private String name;
	private String description;
	private String username;
	/**
	 * size and accessed are as the service reports them; no unit is set here.
	 */
	private long size;
	private long accessed;

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getAccessed()
	{
		return accessed;
	}

	public void setAccessed(long accessed)
	{
		this.accessed = accessed;
	}
}
