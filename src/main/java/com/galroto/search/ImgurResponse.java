package com.galroto.search;

/**
 * Imgur's reply to a gallery listing: the images of one page.
 */
public class ImgurResponse
{
	/**
	 * The field is named data, Imgur's key for the list. It is null when the reply has none.
	 */
	private ImgurImage[] data;

	public ImgurImage[] getData()
	{
		return data;
	}

	public void setData(ImgurImage[] data)
	{
		this.data = data;
	}
}
