/*
 * Binds each Valuelet to a row inflated from the layout resource given to the constructor, reusing
 * a recycled row when the list passes one in. The image view takes a drawable resource, an image
 * URL, or both. A URL is loaded by a LoadImageJob2 that either fills the view from cache or is
 * queued on Session.thumbnailFetcher, and all jobs share one Handler-backed callback. Up to five
 * text views are filled from the item's first to fifth strings and hidden when a string is null.
 */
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

public class ValueletAdapter extends ArrayAdapter<Valuelet> {

    private LayoutInflater layoutInflator;
    private int thumbnailHeight;
    private int thumbnailWidth;
    private Symbiot symbiot;
    private int viewResourceId;
    /**
     * Bound to the Looper of the thread that constructs the adapter; the image callback below is
     * given this handler.
     */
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
            // Inflated with no parent, so the root's layout_width and layout_height are not
            // applied as parent layout parameters.
            view = layoutInflator.inflate(viewResourceId, null);
        }
        
        Valuelet valuelet = getItem(position);
        
        // -1 marks an item with no drawable resource.
        if (valuelet.imageResourceId != -1) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            if (imageView != null) {
                imageView.setImageResource(valuelet.imageResourceId);
            }
        }
        // A null imageUrl clears the image only when no image resource was set above.
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        if (imageView != null) {
        	if (valuelet.imageUrl == null) {
        		if (valuelet.imageResourceId == -1)
        			imageView.setImageDrawable(null);
        	} else {
	            // When an item has both a resource and a URL, the resource set above stays in the
	            // view unless the job replaces it. Each job gets the adapter's thumbnail width and
	            // height.
	            LoadImageJob2 job = new LoadImageJob2(valuelet, symbiot, imageView, valuelet.imageUrl, callback, thumbnailWidth, thumbnailHeight, false);
	            // The job is handed to the shared thumbnail fetcher only when setFromCache returns
	            // false.
	            if (!job.setFromCache())
	            	Session.thumbnailFetcher.execute(job);
        	}
        }
        // A null text field hides its view, so a recycled row keeps nothing from its earlier item.
        if (valuelet.first != null) {
            // A layout without a view for this id is skipped without error, so one adapter can
            // serve layouts with fewer than five text slots.
            TextView tv = (TextView) view.findViewById(R.id.first);
            if (tv != null) {
                tv.setText(valuelet.first);
                tv.setVisibility(View.VISIBLE);
            }
        } else if (view.findViewById(R.id.first) != null) {
            view.findViewById(R.id.first).setVisibility(View.GONE);
        }
        // The same show-or-hide rule repeats for the second to fifth slots. For example, an item
        // with only first and third set leaves second, fourth and fifth GONE.
        if (valuelet.second != null) {
            TextView tv = (TextView) view.findViewById(R.id.second);
            if (tv != null) {
                tv.setText(valuelet.second);
                tv.setVisibility(View.VISIBLE);
            }
        } else if (view.findViewById(R.id.second) != null) {
            view.findViewById(R.id.second).setVisibility(View.GONE);
        }
        if (valuelet.third != null) {
            TextView tv = (TextView) view.findViewById(R.id.third);
            if (tv != null) {
                tv.setText(valuelet.third);
                tv.setVisibility(View.VISIBLE);
            }
        } else if (view.findViewById(R.id.third) != null) {
            view.findViewById(R.id.third).setVisibility(View.GONE);
        }
        if (valuelet.fourth != null) {
            TextView tv = (TextView) view.findViewById(R.id.fourth);
            if (tv != null) {
                tv.setText(valuelet.fourth);
                tv.setVisibility(View.VISIBLE);
            }
        } else if (view.findViewById(R.id.fourth) != null) {
            view.findViewById(R.id.fourth).setVisibility(View.GONE);
        }
        if (valuelet.fifth != null) {
            TextView tv = (TextView) view.findViewById(R.id.fifth);
            if (tv != null) {
                tv.setText(valuelet.fifth);
                tv.setVisibility(View.VISIBLE);
            }
        } else if (view.findViewById(R.id.fifth) != null) {
            view.findViewById(R.id.fifth).setVisibility(View.GONE);
        }
        return view;
    }

}
