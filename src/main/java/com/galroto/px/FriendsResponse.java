package com.galroto.px;

/**
 * One page of the users a 500px user follows (GET users/:id/friends).
 */
public class FriendsResponse
{
	/**
	 * Left null when the reply has no friends key.
	 */
	private User[] friends;

	public User[] getFriends()
	{
		return friends;
	}

	public void setFriends(User[] friends)
	{
		this.friends = friends;
	}
}
