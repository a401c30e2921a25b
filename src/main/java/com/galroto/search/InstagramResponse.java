package com.galroto.search;

/**
 * Instagram's reply to a media listing: the media of one page and the link to the next.
 */
public class InstagramResponse
{
	private InstagramData[] data;
	/**
	 * Use pagination's next_url to get the following page. data holds only this page.
	 */
	private InstagramPagination pagination;

	public InstagramData[] getData()
	{
		return data;
	}

	public void setData(InstagramData[] data)
	{
		this.data = data;
	}

	public InstagramPagination getPagination()
	{
		return pagination;
	}

	public void setPagination(InstagramPagination pagination)
	{
		this.pagination = pagination;
	}
}
