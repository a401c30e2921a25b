/*
 * Fills list rows for blogs, each with a small avatar in R.id.icon and the blog title in
 * R.id.title. For every non-null item, getView clears and retags the icon. It then queues a
 * LoadImageJob for the avatar URL on Session.photoThumbnailFetcher, using the callback given to
 * the constructor.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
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

import java.util.ArrayList;

public class FollowAdapter extends ArrayAdapter<MobileBlog> {
	private Callback<LoadImageJob> callback;
	private LayoutInflater layoutInflator;
	private int viewId;
	private BasicActivity context;

	public FollowAdapter(BasicActivity _context, Callback<LoadImageJob> callback, int textViewResourceId,ArrayList<MobileBlog> objects) {
		super(_context, textViewResourceId, objects);
		this.viewId = textViewResourceId;
		this.callback = callback;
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
        	ImageView icon = (ImageView) v.findViewById(R.id.icon);
        	// Clearing the bitmap keeps a recycled row from showing the previous blog's avatar
        	// while the new one loads; the tag records the URL this row now stands for.
        	icon.setImageBitmap(null);
        	icon.setTag(item.getTinyAvatarUrl());
        	// A job is queued on every call, even when the row already shows this avatar; both
        	// size arguments are 0.
        	LoadImageJob iconJob = new LoadImageJob(this, context, icon, item.getTinyAvatarUrl(), callback, 0, 0, true);
        	Session.photoThumbnailFetcher.execute(iconJob);
			TextView title = (TextView)v.findViewById(R.id.title);
			title.setText(item.getTitle());
        }
        return v;
	}
}
