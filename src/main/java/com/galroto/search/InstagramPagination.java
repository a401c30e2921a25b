package com.galroto.search;

/**
 * Where the next page of an Instagram listing is; no next_url on the last page.
 */
public class InstagramPagination
{
	/**
	 * This is null on the last page. Stop paging when it is.
	 */
	private String next_url;

	public String getNext_url()
	{
		return next_url;
	}

	public void setNext_url(String next_url)
	{
		this.next_url = next_url;
	}
}
