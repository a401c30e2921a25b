/*
 * Builds comment rows showing an avatar from the commenter's blog name, an optional flag image
 * from a URL built from the email-address field, the name, comment text, a relative age and a
 * formatted date. Images come from cache when present and are otherwise fetched by LoadImageJob on
 * Session.photoThumbnailFetcher. The flag and text views are null-checked, so any layout passed as
 * layoutId can omit them.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.android.util.Dates;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.JTumblr;
import com.galroto.search.R;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.Days;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CommentsAdapter extends ArrayAdapter<ObjectCommentRecord> {
	/**
	 * A single Date is reused for every row to format timestamps, rather than allocating one per
	 * bind.
	 */
	private Date date = new Date();
	private BasicActivity context;
	private Callback<LoadImageJob> callback;
	
	private LayoutInflater layoutInflator;
	private int width;
	private int height;
	private Resources resources;
	private int viewId;
	public CommentsAdapter(BasicActivity context, Callback<LoadImageJob> callback, int layoutId, int width, int height, ArrayList<ObjectCommentRecord> items) {
		super(context, layoutId, items);
		this.context = context;
		this.callback = callback;
		this.height = height;
		this.width = width;
		this.viewId = layoutId;
		resources = context.getResources();
        layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = layoutInflator.inflate(viewId, null);
		}
		
		ObjectCommentRecord object = getItem(position);
		
		if (object != null) {
			Bitmap bitmap;
			ImageView icon = (ImageView)view.findViewById(R.id.icon);
			String url = JTumblr.instance.getBlogAvatarURL(object.getName(), JTumblr.AvatarSize.LARGE);
			if (Strings.isNull(url)) icon.setImageResource(R.drawable.ic_launcher);
			else if (! url.equals(icon.getTag()) || icon.getTag()==null) {
				LoadImageJob fetchJob = new LoadImageJob(this, context, icon, url, callback, width, height, true);
				bitmap = fetchJob.getFromCache();
				// On a cache miss the drawable wraps a null bitmap, which blanks the old image
				// until the queued job loads the new one.
				icon.setImageDrawable(new AstrientBitmapDrawable(bitmap));
				icon.setTag(url);
				if (bitmap==null) {
					Session.photoThumbnailFetcher.execute(fetchJob);
				}
			}

			ImageView flag = (ImageView)view.findViewById(R.id.flag);
			if (flag!=null) {
				// The whole URL, email-derived part included, is lowercased and then passed
				// through Hosts.url. Flags load at size 0 x 0, while avatars use the adapter's
				// width and height.
				url = com.galreza.stumblr.net.Hosts.url(("http://www.vendor-site.example/images/flags/"+object.getEmailAddress()+".gif").toLowerCase());
				if (! url.equals(flag.getTag()) || flag.getTag()==null) {
					LoadImageJob fetchJob = new LoadImageJob(this, context, flag, url, callback, 0, 0, true);
					bitmap = fetchJob.getFromCache();
					flag.setImageDrawable(new AstrientBitmapDrawable(bitmap));
					flag.setTag(url);
					if (bitmap==null) {
						Session.photoThumbnailFetcher.execute(fetchJob);
					}
				}
			}

			TextView titleLine = (TextView)view.findViewById(R.id.titleLine);
			if (titleLine!=null) titleLine.setText(object.getName());
			
			TextView description = (TextView)view.findViewById(R.id.description);
			if (description!=null) description.setText(object.getComment());
			
			TextView ago = (TextView)view.findViewById(R.id.timestamp);
			if (ago!=null) ago.setText(Days.getDaysString(resources, object.getCreated(), Locale.getDefault()));

			TextView theDate = (TextView)view.findViewById(R.id.date);
			if (theDate!=null) {
				// getCreated is treated as milliseconds since the epoch. The pattern gives month
				// and day without zero padding and the time in 24-hour form.
				date.setTime(object.getCreated());
				theDate.setText(Dates.format(date, "yyyy-M-d HH:mm"));
			}
		}

		return view;
	}
}
