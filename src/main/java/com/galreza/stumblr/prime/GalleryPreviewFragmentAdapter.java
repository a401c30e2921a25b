/*
 * Builds the Gallery pager's pages from a list of Photo500 items, one fragment per item. Each
 * fragment is created only when the pager asks for that position.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.galroto.px.Photo500;
import com.galroto.px.Service500;

import java.util.ArrayList;

/**
 * Gallery's pages: a Photo500PreviewFragment per photo (arguments photo, as Service500 JSON, and
 * position), and an AdPhoto500PreviewFragment for the ad item, the Photo500 with id -1.
 */
public class GalleryPreviewFragmentAdapter extends FragmentStatePagerAdapter
{
	/**
	 * The caller's own list is held, not a copy, so items it adds are counted once the pager is
	 * told the data changed.
	 */
	private ArrayList<Photo500> model;

	public GalleryPreviewFragmentAdapter(FragmentManager fragmentManager, ArrayList<Photo500> model)
	{
		super(fragmentManager);
		this.model = model;
	}

	@Override
	public int getCount()
	{
		return model.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		Photo500 photo = model.get(position);
		// The ad item gets a fragment with no arguments at all.
		if (photo.getId() == -1)
		{
			return new AdPhoto500PreviewFragment();
		}
		Photo500PreviewFragment result = new Photo500PreviewFragment();
		// If Service500 cannot write the photo as JSON, the error is logged and the page is
		// returned without arguments.
		try
		{
			Bundle args = new Bundle();
			args.putString("photo", Service500.instance.toString(photo));
			args.putInt("position", position);
			result.setArguments(args);
		}
		catch (Exception e)
		{
			Log.e("fragadapt", "getfrag", e);
		}
		return result;
	}
}
