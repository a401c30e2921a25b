package com.galreza.stumblr.tasks;

/**
 * Tells whoever started a background job that it started, finished or failed. Jobs call it from
 * the thread they run on, so a receiver that touches views posts to its own handler.
 */
public interface Callback<T>
{
	/**
	 * The photo jobs pass themselves as item, so a receiver can read the view, URL and bitmap.
	 */
	public void started(T item);

	public void finished(T item);

	public void failed(T item);
}
