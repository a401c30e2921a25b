package com.galreza.stumblr.mobile.db;

/**
 * This device as the sync registry knows it: its id and key (sent with every sync request) and the
 * account's user name. Read from the registry's reply and kept in files/device.info.
 */
public class DeviceRecord
{
	private long id;
	/**
	 * Not a Record: this is kept in a file, not a table, so it has no luid or sync state.
	 */
	private String password;
	private String username;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}
}
