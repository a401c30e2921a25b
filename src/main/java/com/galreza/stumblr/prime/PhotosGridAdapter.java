/*
 * Binds MobilePhoto items into grid or list rows, reusing row views and queueing background image
 * loads on the Session fetchers. getView picks one of three image paths: the wide layout loads the
 * photo's mid-size URL, obeyLarge loads a URL sized to the adapter's width and height, and
 * otherwise the current thumbnail is shown and a GetPhotoJob is queued. After the image step, it
 * fills in the caption, author, age, note count and a GIF marker when those views exist in the
 * layout. The image jobs receive the load and photo callbacks given at construction, and obeyLarge
 * should be set before rows are bound.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.GetPhotoJob;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.Days;

import java.util.ArrayList;
import java.util.Locale;

public class PhotosGridAdapter extends ArrayAdapter<MobilePhoto> {

	/**
	 * Created with the adapter, so GetPhotoJob gets a Handler tied to the thread that built it.
	 */
	private Handler handler = new Handler();
	private int viewId;
	private LayoutInflater layoutInflator;
	private Resources resources;
	private Callback<LoadImageJob> callback;
   	/**
   	 * Target image size, passed unchanged to every load job and to photo.getURL.
   	 */
   	private int width, height;
	private Callback<GetPhotoJob> gCallback;
   	private BasicActivity activity;
   	/**
   	 * When set, non-wide layouts load a sized URL instead of the stored thumbnail; false unless
   	 * setObeyLarge is called.
   	 */
   	private boolean obeyLarge;

	public PhotosGridAdapter(BasicActivity context, Callback<GetPhotoJob> gcallback, Callback<LoadImageJob> callback,
			int viewId, int width, int height, ArrayList<MobilePhoto> objects) {
		super(context, viewId, objects);
		this.viewId = viewId;
		layoutInflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resources = context.getResources();
		this.callback = callback;
		this.height = height;
		this.width = width;
		this.gCallback = gcallback;
		this.activity = context;
	}

    public boolean isObeyLarge() {
        return obeyLarge;
    }

    public void setObeyLarge(boolean obeyLarge) {
        this.obeyLarge = obeyLarge;
    }

    public Callback<GetPhotoJob> getGCallback() {
		return gCallback;
	}

	public View getView(int pos, View v, ViewGroup vg) {
		View sv = v;
		if (sv == null)
		{
			// Inflates only when no recycled row is offered; a reused row still holds the previous
			// photo's texts and image.
			sv = layoutInflator.inflate(viewId, null);
		}
		try
		{
			MobilePhoto photo = getItem(pos);
			if (photo != null)
			{
				ImageView imageView = (ImageView)sv.findViewById(R.id.icon);
				if (viewId == R.layout.widephotothumbnail)
				{
					// Reloads when the image view's tag differs from the mid URL or has none, or
					// when the thumbnail is missing or recycled; otherwise the row already shows
					// this photo.
					if (!photo.getMidUrl().equals(imageView.getTag()) || imageView.getTag() == null ||
							(photo.getThumbnail() == null || photo.getThumbnail().isRecycled()))
					{
						LoadImageJob job = new LoadImageJob(this, activity, imageView, photo.getMidUrl(), callback, width, height, true);
						// The job is handed to the fetcher only when setFromCache returns true.
						if (job.setFromCache())
						{
							Session.photoThumbnailFetcher.execute(job);
						}
					}
				}
				else
				{
                    if (obeyLarge)
                    {
                        String url = photo.getURL(width, height);
                        LoadImageJob job = new LoadImageJob(this, activity, imageView, url, callback, width, height, true);
                        // Here setFromCacheRecycle decides whether the job is queued.
                        if (job.setFromCacheRecycle())
                        {
                            Session.photoThumbnailFetcher.execute(job);
                        }
                    }
                    else
                    {
    					imageView = (ImageView)sv.findViewById(R.id.icon);
    					// Shows whatever thumbnail the photo holds right away, before any fetch
    					// finishes.
    					imageView.setImageDrawable(new AstrientBitmapDrawable(photo.getThumbnail()));
    					imageView.setTag(photo.getOriginalUrl());
    					// Queues at most once per photo while its thumbnail stays usable; a
    					// missing or recycled thumbnail forces a new fetch even if queued before.
    					if (!photo.isAlreadyQueued() || photo.getThumbnail() == null || photo.getThumbnail().isRecycled())
    	                {
    				        // Marked before the job is built, so later getView calls for the same
    				        // photo skip queueing another fetch.
    				        photo.setAlreadyQueued(true);
    					    GetPhotoJob job = new GetPhotoJob(activity, imageView, photo, handler, gCallback, width, height);
    					    if (job.setFromCacheRecycle())
    					    {
    					    	Session.thumbnailFetcher.execute(job);
    					    }
    		    		}
                    }
				}	
				{
					// A photo without a caption shows none, so a reused row does not keep the last one.
					TextView tv = (TextView)sv.findViewById(R.id.description);
					if (tv != null)
					{
						tv.setText(Strings.isNull(photo.getCaption()) ? "" : photo.getCaption());
					}
				}
				Post post = photo.getPost();
				if (post != null)
				{
					TextView tv = (TextView)sv.findViewById(R.id.author);
					if (tv != null)
					{
						tv.setText(post.getBlog_name());
					}
					tv = (TextView)sv.findViewById(R.id.timestamp);
					if (tv != null)
					{
						// The post timestamp is taken as seconds; the long literal keeps the
						// product in long range, since 1,400,000,000 × 1000 would overflow an int.
						tv.setText(Days.getDaysString(resources, post.getTimestamp() * 1000L, Locale.getDefault()));
					}
					tv = (TextView)sv.findViewById(R.id.notecount);
					if (tv != null)
					{
						// The note count is formatted with the shared number format and placed
						// into the notecount string resource.
						tv.setText(resources.getString(R.string.notecount, Session.numberFormat.format(post.getNote_count())));
					}
				}
				TextView tv = (TextView)sv.findViewById(R.id.mediatype);
				if (tv != null)
				{
					if (photo.isGif())
					{
						tv.setText("GIF");
					}
					else
					{
						// Cleared explicitly so a reused row from a GIF does not keep the label.
						tv.setText("");
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while binding is logged, and the row is still returned, possibly only
			// partly filled.
			Log.e("null", "null", e);
		}
		return sv;
	}
}
