package com.astrientlabs.android.util;

/**
 * Told by a piece of work T when it starts, when it has a value V to report, and when it is done.
 */
public interface Listener<T, V>
{
	void started(T source);

	/**
	 * source names the reporting work, so one listener can serve several pieces of work at once.
	 */
	void update(T source, V value);

	void completed(T source);
}
