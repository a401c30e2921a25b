/*
 * Builds ViewPost's pager pages one at a time, as the pager asks for them. Each page carries its
 * post as JSON, because fragment arguments travel in a Bundle.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;

import java.util.ArrayList;

/**
 * ViewPost's pages: one PostFragment per post of its growing list, with the arguments post and
 * position.
 */
public class PostFragmentAdapter extends FragmentStatePagerAdapter
{
	private ArrayList<Post> model;

	public PostFragmentAdapter(FragmentManager fragmentManager, ArrayList<Post> model)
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
		PostFragment result = new PostFragment();
		try
		{
			Bundle args = new Bundle();
			// The post is written with JTumblr and parsed back with it in PostFragment.onCreate;
			// if writing fails, the page gets no arguments.
			args.putString("post", JTumblr.instance.toString(model.get(position)));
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
