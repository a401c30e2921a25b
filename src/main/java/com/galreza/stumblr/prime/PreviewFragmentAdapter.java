package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.galreza.stumblr.net.MobilePhoto;

import java.util.ArrayList;

/**
 * ViewPhoto's pages over its growing photo list: a GIFPreviewFragment for a GIF when GIF support is
 * on, else a PreviewFragment, with the arguments photo, post, position and the tag of the
 * viewer's arguments (the download folder the grids use).
 */
public class PreviewFragmentAdapter extends FragmentStatePagerAdapter
{
	private ArrayList<MobilePhoto> model;
	private Bundle args;
	private boolean gifs;

	public PreviewFragmentAdapter(FragmentManager fragmentManager, ArrayList<MobilePhoto> model, Bundle args, boolean gifs)
	{
		super(fragmentManager);
		this.model = model;
		this.args = args;
		this.gifs = gifs;
	}

	@Override
	public int getCount()
	{
		return model.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		MobilePhoto photo = model.get(position);
		// A GIF gets the animated fragment only when gifs is true; otherwise every photo, GIF or
		// not, gets a PreviewFragment.
		Fragment result = gifs && photo.isGif() ? new GIFPreviewFragment() : new PreviewFragment();
		try
		{
			Bundle arguments = new Bundle();
			arguments.putString("photo", JTumblr.instance.toString(photo));
			if (photo.getPost() != null)
			{
				arguments.putString("post", JTumblr.instance.toString(photo.getPost()));
			}
			arguments.putInt("position", position);
			// The tag is copied only when the viewer passed arguments; otherwise the fragment gets
			// no tag.
			if (args != null)
			{
				arguments.putString("tag", args.getString("tag"));
			}
			result.setArguments(arguments);
		}
		catch (Exception e)
		{
			// On a failure the fragment is still returned, possibly with no arguments set.
			Log.e("fragadapt", "getfrag", e);
		}
		return result;
	}
}
