/*
 * Fills list rows for blogs, with the blog title in R.id.title and the tiny avatar in R.id.icon,
 * and owns its image callback instead of taking one. Each time a non-null row is bound, getView
 * sets the title if the layout has one. It then clears and retags the icon and queues a
 * LoadImageJob for the avatar URL on Session.photoThumbnailFetcher.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;

import java.util.ArrayList;

public class FollowingAdapter extends ArrayAdapter<MobileBlog> {
	private int viewId;
	private LayoutInflater layoutInflator;
	/**
	 * The Handler is made when the adapter is constructed, so it is bound to that thread's Looper
	 * before being given to the callback.
	 */
	Callback<LoadImageJob> callback = new SimpleLoadImageCallback(new Handler());
	private BasicActivity context;

	public FollowingAdapter(BasicActivity _context, int textViewResourceId,ArrayList<MobileBlog> objects) {
		super(_context, textViewResourceId, objects);
		this.viewId = textViewResourceId;
		this.context = _context;
		this.layoutInflator = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            v = layoutInflator.inflate(viewId, null);
        }
        MobileBlog item = this.getItem(position);
        if (item!= null) {
        	// Both lookups resolve R.id.icon, so they return the same view and its bitmap is
        	// cleared twice.
        	ImageView uglyButNecessary = (ImageView)v.findViewById(R.id.icon);
        	uglyButNecessary.setImageBitmap(null);
        	TextView title = (TextView)v.findViewById(R.id.title);
        	// A layout without R.id.title still works and just shows the avatar.
        	if (title != null) {
        		title.setText(item.getTitle());
        	}
        	ImageView icon = (ImageView)v.findViewById(R.id.icon);
        	icon.setImageBitmap(null);
        	icon.setTag(item.getTinyAvatarUrl());
    		LoadImageJob iconJob = new LoadImageJob(this,context, icon, item.getTinyAvatarUrl(), callback, 0, 0, true);
    		Session.photoThumbnailFetcher.execute(iconJob);
        }
        return v;
	}
}
