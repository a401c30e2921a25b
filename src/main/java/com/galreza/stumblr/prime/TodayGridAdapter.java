/*
 * Fills a grid with blogs, showing each one's avatar and title. getView reuses or inflates the
 * row, then builds a 256 by 256 avatar LoadImageJob. The job sets the image from cache when it can
 * and is otherwise queued on Session.photoThumbnailFetcher. Each call is timed, and its duration
 * is added to a static running total that is logged.
 */
package com.galreza.stumblr.prime;

import android.util.Log;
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

public class TodayGridAdapter extends ArrayAdapter<MobileBlog> {
    private Callback<LoadImageJob> callback;
	private BasicActivity context;
	private int textViewResourceId;
	private LayoutInflater layoutInflator;

    public TodayGridAdapter(BasicActivity context, Callback<LoadImageJob> loadImageCallback, int textViewResourceId, ArrayList<MobileBlog> items) {
        super(context, textViewResourceId, items);
        callback = loadImageCallback;
        this.context=context;
        this.textViewResourceId = textViewResourceId;
        layoutInflator = (LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    }

    long start;
    long diff;
    /**
     * Static, so it sums getView time in milliseconds across all instances of this adapter.
     */
    public static long getViewTime=0;
    public View getView(int position, View convertView, ViewGroup parent) {
    	start = System.currentTimeMillis();
        View row = convertView;
        if (row==null) {
        	row = layoutInflator.inflate(textViewResourceId, null);
        }
		MobileBlog blog = getItem(position);
		if(blog!=null) {
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			LoadImageJob job = new LoadImageJob(this, context, icon, blog.getAvatarUrl(), callback, 256, 256, true);
			// The job is queued for fetching only when setFromCacheRecycle returns false.
			if(!job.setFromCacheRecycle()) {
				Session.photoThumbnailFetcher.execute(job);
			}
			TextView text = (TextView) row.findViewById(R.id.titleLine);
			text.setText(blog.getTitle());
		}
		diff = (System.currentTimeMillis()-start);
		getViewTime+=diff;
		// Logged at error level on every call, with the running total and this call's time.
		Log.e("time",getViewTime+" "+diff);
        return row;
    }
}
