package com.galreza.stumblr.view.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that pages only when its ScrollChecker allows it, so a zoomed picture on a page can
 * be panned without turning the page.
 */
public class AstrientViewPager extends ViewPager
{
	private ScrollChecker scrollChecker;

	public AstrientViewPager(Context context)
	{
		super(context);
	}

	public AstrientViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setScrollChecker(ScrollChecker scrollChecker)
	{
		this.scrollChecker = scrollChecker;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		try
		{
			// Without a checker the pager pages as usual.
			boolean allowed = scrollChecker == null || scrollChecker.shouldScroll(event);
			// The pager always sees where a gesture begins, so it can take over later in it.
			if (!allowed && event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
			// On ACTION_DOWN super still runs so the pager records the start. When paging is not
			// allowed, the result is false and the child keeps the touch.
			return super.onInterceptTouchEvent(event) && allowed;
		}
		catch (IllegalArgumentException e)
		{
			// This pager version can lose track of a pointer during a pinch.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		try
		{
			// The same lost-pointer error can occur here; that event is then dropped.
			return super.onTouchEvent(event);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}
}
