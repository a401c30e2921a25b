package com.galroto.search;

/**
 * The search proxy's reply: the query it answered and the search engine's response.
 */
public class SearchResponse
{
	/**
	 * This is the query as the proxy echoes it. It is read back through Query's no-argument
	 * constructor.
	 */
	private Query query;
	private BOSSResponse bossresponse;

	public Query getQuery()
	{
		return query;
	}

	public void setQuery(Query query)
	{
		this.query = query;
	}

	public BOSSResponse getBossresponse()
	{
		return bossresponse;
	}

	public void setBossresponse(BOSSResponse bossresponse)
	{
		this.bossresponse = bossresponse;
	}
}
