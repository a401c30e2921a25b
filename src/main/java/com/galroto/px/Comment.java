/*
 * Bean for one 500px comment, filled by Service500's mapper inside a PhotoDetailsResponse;
 * created_at stays the API's ISO string, which PxObject.longDate turns into milliseconds.
 */
package com.galroto.px;

/**
 * A comment on a 500px photo, with its author.
 */
public class Comment extends PxObject
{
	private String body;
	private String created_at;
	private User user;

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public String getCreated_at()
	{
		return created_at;
	}

	public void setCreated_at(String created_at)
	{
		this.created_at = created_at;
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}
}
