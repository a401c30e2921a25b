package com.galroto.search;

/**
 * A search sent to the app's search proxy: the term, the service searched ("web" or "images"), the
 * sites a web search is limited to, whether adult results are filtered out and the window of
 * results wanted (start, count). YahooSearch sends it as JSON and the reply echoes it back.
 */
public class Query
{
	private String term;
	private String service;
	private String sites;
	/**
	 * This is false unless set, so adult results are not filtered out by default.
	 */
	private boolean filter;
	private int start;
	/**
	 * The defaults start 0 and count 10 ask for the first ten results. Set start to 10 for the
	 * next ten.
	 */
	private int count = 10;

	/**
	 * The reply echoes the query back, and reading it needs this no-argument constructor.
	 */
	public Query()
	{
	}

	protected Query(String service, String term)
	{
		this.service = service;
		this.term = term;
	}

	public String getTerm()
	{
		return term;
	}

	public void setTerm(String term)
	{
		this.term = term;
	}

	public String getService()
	{
		return service;
	}

	public void setService(String service)
	{
		this.service = service;
	}

	public String getSites()
	{
		return sites;
	}

	public void setSites(String sites)
	{
		this.sites = sites;
	}

	public boolean isFilter()
	{
		return filter;
	}

	public void setFilter(boolean filter)
	{
		this.filter = filter;
	}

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
}
