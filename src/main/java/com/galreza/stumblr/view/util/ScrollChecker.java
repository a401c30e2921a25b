package com.galreza.stumblr.view.util;

import android.view.MotionEvent;

/**
 * Asked by an AstrientViewPager whether a touch event may page it, or belongs to the page's own
 * views (a zoomed picture, an open drawer).
 */
public interface ScrollChecker
{
	/**
	 * True lets the pager take the event as a page swipe.
	 */
	boolean shouldScroll(MotionEvent event);
}
