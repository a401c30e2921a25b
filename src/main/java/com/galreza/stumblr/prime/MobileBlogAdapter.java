/*
 * Binds MobileBlog items to rows of a layout passed in as row. For each row, getView reuses or
 * inflates the view and builds a LoadImageJob for the blog's avatar URL with the given width,
 * height and callback. The job is queued on Session.photoThumbnailFetcher when setFromCache
 * returns true. getView then fills the title, post count, description and name text views.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.util.Strings;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;

import java.util.ArrayList;

public class MobileBlogAdapter extends ArrayAdapter<MobileBlog> {
	
	private LayoutInflater layoutInflator;
	private Callback<LoadImageJob> callback;
	private int width;
	private int height;
	private int viewId;
	private BasicActivity activity;
	
	/**
	 * row is both the layout ArrayAdapter is given and the one getView inflates; width and height
	 * go unchanged to every LoadImageJob.
	 */
	public MobileBlogAdapter(BasicActivity activity, Callback<LoadImageJob> callback, int row,
		int width,
		int height,
		ArrayList<MobileBlog> blogs){
	
		super(activity, row, blogs);
		this.viewId = row;
		layoutInflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.callback = callback;
		this.height = height;
		this.width = width;
		this.activity = activity;
		
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = layoutInflator.inflate(this.viewId, null);
        }
        
        try {
			MobileBlog blog = getItem(position);
			if(blog != null){
				ImageView icon = (ImageView)rowView.findViewById(R.id.icon);
				LoadImageJob job = new LoadImageJob(this, activity, icon, blog.getAvatarUrl(), callback, width, height, true);
				
				// The job reaches the shared fetcher only when setFromCache returns true;
				// otherwise no load is queued for this bind.
				if(job.setFromCache()){
					Session.photoThumbnailFetcher.execute(job);
				}
				
			
				TextView text = (TextView)rowView.findViewById(R.id.titleLine);
				text.setText(blog.getTitle());
				
				TextView posts = (TextView)rowView.findViewById(R.id.posts);
				// The post count is formatted by Strings.getMagnitude rather than shown raw.
				posts.setText(Strings.getMagnitude(blog.getPosts()));
				
				TextView desc = (TextView)rowView.findViewById(R.id.description);
				desc.setText(blog.getDescription());
				
				
				TextView name = (TextView)rowView.findViewById(R.id.name);
				name.setText(blog.getName());
			}
		} catch (Exception e) {
			// A binding failure is logged and the row is still returned, possibly only partly
			// filled.
			Log.e("null", "null", e);
		}
        
        return rowView;
    }
}
