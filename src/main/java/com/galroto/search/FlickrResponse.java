package com.galroto.search;

/**
 * Flickr's reply to flickr.photos.search: the photos of one page.
 */
public class FlickrResponse
{
	private Photos photos;

	public Photos getPhotos()
	{
		return photos;
	}

	public void setPhotos(Photos photos)
	{
		this.photos = photos;
	}

	/**
	 * One page of photos.
	 */
	public static class Photos
	{
		/**
		 * The field is named photo because that is the reply's key for the list. It is left null
		 * when the reply has none.
		 */
		private FlickrImage[] photo;

		public FlickrImage[] getPhoto()
		{
			return photo;
		}

		public void setPhoto(FlickrImage[] photo)
		{
			this.photo = photo;
		}
	}
}
