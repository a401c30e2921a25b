package com.galroto.search;

/**
 * One window of search results: where it starts, how many were asked for, how many there are in
 * all, and the results themselves.
 */
public class SearchResults
{
	private int start;
	/**
	 * This is how many were asked for, not how many came back. Use results.length for the latter.
	 */
	private int count;
	/**
	 * More results exist while start + count < totalresults. For example, start 0, count 10 and
	 * total 25 mean the next window starts at 10.
	 */
	private int totalresults;
	private SearchResult[] results;

	public int getStart()
	{
		return start;
	}

	public void setStart(int start)
	{
		this.start = start;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public int getTotalresults()
	{
		return totalresults;
	}

	public void setTotalresults(int totalresults)
	{
		this.totalresults = totalresults;
	}

	public SearchResult[] getResults()
	{
		return results;
	}

	public void setResults(SearchResult[] results)
	{
		this.results = results;
	}
}
