/*
 * Binds Photo500 items to rows of a given layout, showing each photo's current thumbnail and
 * loading a new one when needed. getView sets the icon from that thumbnail and tags it with the
 * image URL. It queues a Get500PhotoJob on Session.thumbnailFetcher when the photo is not marked
 * as queued or its thumbnail is missing or recycled, and setFromCacheRecycle returns true. The
 * description and name go into optional text views.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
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
import com.galroto.px.Photo500;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.Get500PhotoJob;

import java.util.ArrayList;

public class Photos500GridAdapter extends ArrayAdapter<Photo500> {
		
		/**
		 * Created on the thread that builds the adapter and handed to every Get500PhotoJob.
		 */
		private Handler handler = new Handler();
		private LayoutInflater layoutInflator;
		private int height;
		private int width;
		private int viewId;
		private Callback<Get500PhotoJob> gCallback;
		private BasicActivity activity;
		
		public Photos500GridAdapter(BasicActivity activity, Callback<Get500PhotoJob> callback, int row, 
				int width,
				int height,
				ArrayList<Photo500> photos){
			
			super(activity, row, photos);
			this.viewId = row;
			layoutInflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.height = height;
			this.width = width;
			this.gCallback = callback;
			this.activity = activity;
			
		    
		}
		public View getView(int position, View convertView, ViewGroup parent) {
	        View rowView = convertView;
	        if (rowView == null) {
	            rowView = layoutInflator.inflate(this.viewId, null);
	        }
	        
	        try {
				Photo500 photo = getItem(position);
				if(photo != null){
					ImageView icon = (ImageView)rowView.findViewById(R.id.icon);
	            	// The drawable wraps whatever thumbnail the photo holds now, which may still
	            	// be null before a load.
	            	icon.setImageDrawable(new AstrientBitmapDrawable(photo.getThumbnail()));
					
	            	// The tag is reset on every bind, so a reused row's tag names the photo now
	            	// bound.
	            	icon.setTag(photo.getImage_url());
					
					// The flag is set before the job is built, so rebinding the same photo while
					// its thumbnail is valid queues nothing more; a null or recycled thumbnail
					// queues a new load.
					if(!photo.isAlreadyQueued() || photo.getThumbnail() == null || photo.getThumbnail().isRecycled()){
						photo.setAlreadyQueued(true);
						
						Get500PhotoJob job = new Get500PhotoJob(activity, icon, photo, handler, gCallback, width, height);
						
						if(job.setFromCacheRecycle()){
							Session.thumbnailFetcher.execute(job);
						}
					}
					
					// A missing description or name is shown empty, so a reused row does not keep
					// text from its previous item.
					 TextView desc = (TextView)rowView.findViewById(R.id.description);
					 // Both text views are optional, and layouts without them skip that field.
					 if(desc != null){
						 desc.setText(Strings.isNull(photo.getDescription()) ? "" : photo.getDescription());
					 }
					
					
					
					TextView text = (TextView)rowView.findViewById(R.id.notecount);
			           if(text != null){
			            	text.setText(Strings.isNull(photo.getName()) ? "" : photo.getName());
			           }
				}
			} catch (Exception e) {
				// A binding failure is logged and the row is still returned, possibly only partly
				// filled.
				Log.e("null", "null", e);
			}
	        
	        return rowView;
	    }
		
}
