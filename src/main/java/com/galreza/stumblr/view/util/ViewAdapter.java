/*
 * Serves the views in one list as ViewPager pages; each page's key object is the view itself, so
 * isViewFromObject compares by identity.
 */
package com.galreza.stumblr.view.util;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of a ViewPager that are plain views, in the order they were added.
 */
public class ViewAdapter extends PagerAdapter
{
	private final List<View> views = new ArrayList<View>();

	public void add(View view)
	{
		views.add(view);
	}

	@Override
	public int getCount()
	{
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View view = views.get(position);
		// A view that is still attached is not added again; destroyItem detaches it but the list
		// keeps it, so the page can come back.
		if (view.getParent() == null) container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
}
