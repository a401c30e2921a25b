package com.galreza.stumblr.view.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list handed out page by page: items(page, pageSize) gives one page, next() the page after the
 * last one given. Removing an item that was already given keeps next() from skipping one.
 */
public class PageList<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;
	private static final Random random = new Random();

	private int pageSize = 20;
	/** The index after the last item given out. */
	private int served;

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	/**
	 * The items of page number page (from 0) for this page size.
	 */
	public List<T> items(int page, int pageSize)
	{
		// Also moves served, so next() carries on after this page whatever its size. Page 2 of
		// size 20 starts at item 40.
		return serve(page * pageSize, pageSize);
	}

	/**
	 * The page after the last one given, of the page size set.
	 */
	public List<T> next()
	{
		return serve(served, pageSize);
	}

	/**
	 * Whether items remain after the last page given. The page size is the caller's, and pages
	 * follow on from the last item given whatever their size.
	 */
	public boolean hasMorePages(int pageSize)
	{
		return served < size();
	}

	/**
	 * One item picked at random, or null when the list is empty.
	 */
	public T random()
	{
		return isEmpty() ? null : get(random.nextInt(size()));
	}

	@Override
	public boolean remove(Object o)
	{
		int i = indexOf(o);
		if (i == -1) return false;
		remove(i);
		// Removing an item that was already handed out shifts the later ones down one place.
		// Without this step next() would skip the item that moved into the gap.
		if (i < served) served--;
		return true;
	}

	private List<T> serve(int from, int count)
	{
		// A start past the end gives an empty page, not an exception, and served then equals
		// size().
		int start = Math.min(from, size());
		int end = Math.min(start + count, size());
		served = end;
		// The page is copied because subList is only a view, and it stops working once this list
		// is changed structurally.
		return new ArrayList<T>(subList(start, end));
	}
}
