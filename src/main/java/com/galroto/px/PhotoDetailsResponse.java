package com.galroto.px;

/**
 * One 500px photo in full with a page of its comments (GET photos/:id?comments=1), or a page of
 * comments alone (GET photos/:id/comments).
 */
public class PhotoDetailsResponse
{
	/**
	 * Null in a reply from photos/:id/comments, which carries only comments.
	 */
	private Photo500 photo;
	private Comment[] comments;

	public Photo500 getPhoto()
	{
		return photo;
	}

	public void setPhoto(Photo500 photo)
	{
		this.photo = photo;
	}

	public Comment[] getComments()
	{
		return comments;
	}

	public void setComments(Comment[] comments)
	{
		this.comments = comments;
	}
}
