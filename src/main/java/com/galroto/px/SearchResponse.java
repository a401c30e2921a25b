package com.galroto.px;

/**
 * One page of a 500px photo search (GET photos/search?term=...).
 */
public class SearchResponse
{
	/**
	 * Left null when the reply has no photos key.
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
