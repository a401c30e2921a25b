package com.galroto.search;

/**
 * The search engine's response: its status code (200 when it answered) and the results.
 */
public class BOSSResponse
{
	/**
	 * This stays 0 when the reply has no code. Compare it with 200 rather than testing for
	 * non-zero.
	 */
	private int responsecode;
	private SearchResults searchResults;

	public int getResponsecode()
	{
		return responsecode;
	}

	public void setResponsecode(int responsecode)
	{
		this.responsecode = responsecode;
	}

	public SearchResults getSearchResults()
	{
		return searchResults;
	}

	public void setSearchResults(SearchResults searchResults)
	{
		this.searchResults = searchResults;
	}
}
