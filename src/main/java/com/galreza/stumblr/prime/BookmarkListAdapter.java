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

/**
 * Builds bookmark rows showing a blog's title, name and small avatar. Each avatar is loaded by a
 * LoadImageJob queued on Session.photoThumbnailFetcher, with the shared callback passed to every
 * job.
 */
public final class BookmarkListAdapter extends ArrayAdapter<MobileBlog> {
	
	private LayoutInflater	layoutInflator	= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	private Callback<LoadImageJob> callback;
	private BasicActivity context;
		
	public BookmarkListAdapter(BasicActivity context, Callback<LoadImageJob> callback) {
		super(context, R.layout.bookmarkrow);
		this.callback = callback;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		if (view == null) {
			view = layoutInflator.inflate(R.layout.bookmarkrow, null);
		}
		
		MobileBlog object = getItem(position);
		
		if (object != null) {
			ImageView icon = (ImageView)view.findViewById(R.id.icon);
			// A recycled row would otherwise show the previous blog's avatar until the new one
			// arrives. The tag records which URL this row now expects.
			icon.setImageBitmap(null);
			icon.setTag(object.getTinyAvatarUrl());
			LoadImageJob job = new LoadImageJob(this, context, icon, object.getTinyAvatarUrl(), callback, 0, 0, true);
			// A new job is queued each time the row is bound, even when the URL has not changed.
			Session.photoThumbnailFetcher.execute(job);

			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(object.getTitle());
			TextView name = (TextView)view.findViewById(R.id.name);
			name.setText(object.getName());
		}
		
		return view;
	}
}
