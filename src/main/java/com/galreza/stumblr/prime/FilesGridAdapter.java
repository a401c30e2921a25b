/*
 * Supplies grid cells for a list of local files, each showing a thumbnail in its R.id.icon image
 * view. getView reuses or inflates a cell and turns the file into a file URI string. It then hands
 * a LoadFileJob, built with the adapter's fixed width, height and callback, to
 * Session.photoThumbnailFetcher.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadFileJob;
import com.galreza.stumblr.tasks.LoadImageJob;

import java.io.File;
import java.util.ArrayList;

public class FilesGridAdapter extends ArrayAdapter<File> {
	private int viewId;
	private LayoutInflater layoutInflator;
	private int width;
	private int height;
	private BasicActivity context;
	private Callback<LoadImageJob> callback;

	public FilesGridAdapter(BasicActivity _context, Callback<LoadImageJob> callback, int textViewResourceId, int _width, int _height, ArrayList<File> objects) {
		super(_context, textViewResourceId, objects);
		this.viewId = textViewResourceId;
		this.layoutInflator = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.callback = callback;
		this.height = _height;
		this.width = _width;
		this.context = _context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            v = layoutInflator.inflate(this.viewId, null);
        }
        File photo = this.getItem(position);
        String photoUrl = Uri.fromFile(photo).toString();
        ImageView iv = (ImageView)v.findViewById(R.id.icon);
        
        // A load only starts when the icon's tag differs from this file's URI, so a recycled cell
        // already tagged with the same URI is left as it is.
        if(!photoUrl.equals(iv.getTag()) || iv.getTag() == null) {
				LoadFileJob loadJob = new LoadFileJob(this, context, iv, photoUrl, callback, this.width, this.height, true);
				
				// The job goes to the shared fetcher only when setFromCache() returns true;
				// otherwise nothing is queued here.
				if(loadJob.setFromCache()) {
					Session.photoThumbnailFetcher.execute(loadJob);
				}
		}
        
        return v;
	}
	

}
