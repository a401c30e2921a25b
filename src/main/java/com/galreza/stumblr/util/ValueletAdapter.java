package com.galreza.stumblr.util;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob2;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback2;

/**
 * Fills a row with an optional image resource, an optional thumbnail URL and up to five text lines
 * from each Valuelet.
 */
public class ValueletAdapter extends ArrayAdapter<Valuelet> {

    private LayoutInflater layoutInflator;
    private int thumbnailHeight;
    private int thumbnailWidth;
    private Symbiot symbiot;
    private int viewResourceId;
    private Handler handler = new Handler();
    private SimpleLoadImageCallback2 callback = new SimpleLoadImageCallback2(handler);

    public ValueletAdapter(Context context, int viewResourceId, int thumbnailWidth, int thumbnailHeight, Symbiot symbiot) {
        super(context, viewResourceId);
        this.layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.thumbnailHeight = thumbnailHeight;
        this.thumbnailWidth = thumbnailWidth;
        this.viewResourceId = viewResourceId;
        this.symbiot = symbiot;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = layoutInflator.inflate(viewResourceId, null);
        }
        
        Valuelet valuelet = getItem(position);
        
        // -1 means no image resource.
        if (valuelet.imageResourceId != -1) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            if (imageView != null) {
                imageView.setImageResource(valuelet.imageResourceId);
            }
        }
        // Runs even when an image resource was set above, so a null imageUrl clears that image
        // again.
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        if (imageView != null) {
        	if (valuelet.imageUrl == null)
        		imageView.setImageDrawable(null);
        	else {
	            LoadImageJob2 job = new LoadImageJob2(valuelet, symbiot, imageView, valuelet.imageUrl, callback, thumbnailWidth, thumbnailHeight, false);
	            // A thumbnail already cached is set at once; otherwise the job is queued on the
	            // shared fetcher.
	            if (!job.setFromCache())
	            	Session.thumbnailFetcher.execute(job);
        	}
        }
        // Text fields are only set when non-null, so a recycled row keeps the text and visibility
        // from its earlier item when this one has null.
        if (valuelet.first != null) {
            TextView tv = (TextView) view.findViewById(R.id.first);
            if (tv != null) {
                tv.setText(valuelet.first);
                tv.setVisibility(View.VISIBLE);
            }
        }
        if (valuelet.second != null) {
            TextView tv = (TextView) view.findViewById(R.id.second);
            if (tv != null) {
                tv.setText(valuelet.second);
                tv.setVisibility(View.VISIBLE);
            }
        }
        if (valuelet.third != null) {
            TextView tv = (TextView) view.findViewById(R.id.third);
            if (tv != null) {
                tv.setText(valuelet.third);
                tv.setVisibility(View.VISIBLE);
            }
        }
        if (valuelet.fourth != null) {
            TextView tv = (TextView) view.findViewById(R.id.fourth);
            if (tv != null) {
                tv.setText(valuelet.fourth);
                tv.setVisibility(View.VISIBLE);
            }
        }
        if (valuelet.fifth != null) {
            TextView tv = (TextView) view.findViewById(R.id.fifth);
            if (tv != null) {
                tv.setText(valuelet.fifth);
                tv.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

}
