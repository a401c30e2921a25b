package com.galroto.px;

/**
 * One page of a 500px photo stream (GET photos?feature=...).
 */
public class StreamResponse
{
	/**
	 * Left null when the reply has no photos key, so check it before iterating.
	 */
	private Photo500[] photos;

	public Photo500[] getPhotos()
	{
		return photos;
	}

	public void setPhotos(Photo500[] photos)
	{
		this.photos = photos;
	}
}
