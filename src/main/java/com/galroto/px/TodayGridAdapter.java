package com.galroto.px;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.util.Strings;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;

import java.util.ArrayList;

/**
 * Rows of 500px users (a user's friends): the picture, from the cache or through a LoadImageJob
 * whose callback sets it, and the full name.
 */
public class TodayGridAdapter extends ArrayAdapter<User>
{
	private LayoutInflater layoutInflator;
	private BasicActivity context;
	private Callback<LoadImageJob> callback;
	private int viewId;
	private int width;
	private int height;

	public TodayGridAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId, int width, int height, ArrayList<User> items)
	{
		// viewId goes to ArrayAdapter as its row layout, but getView inflates the rows itself.
		super(context, viewId, items);
		this.context = context;
		this.callback = callback;
		this.viewId = viewId;
		this.width = width;
		this.height = height;
		layoutInflator = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled rows are reused. A new row is inflated without a parent, so its root's layout
		// params from the XML are not applied.
		View view = convertView == null ? layoutInflator.inflate(viewId, null) : convertView;
		User user = getItem(position);

		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		if (Strings.isNull(user.getUserpic_url()))
		{
			// Clearing the tag stops a pending load for this recycled view's previous user from
			// setting its picture here.
			imageView.setTag(null);
			imageView.setImageResource(R.drawable.ic_launcher);
		}
		else
		{
			// setFromCache shows a cached picture and tags the view with the URL; the callback sets
			// a fetched one only while the tag still matches.
			LoadImageJob job = new LoadImageJob(user, context, imageView, user.getUserpic_url(), callback, width, height, false);
			// True means the picture was not set from the cache and must still be fetched.
			if (job.setFromCache())
			{
				Session.thumbnailFetcher.execute(job);
			}
		}

		TextView title = (TextView) view.findViewById(R.id.title);
		// Layouts without a title view show only the picture.
		if (title != null)
		{
			title.setText(Strings.ifNull(user.getFullname(), user.getUsername()));
		}
		return view;
	}
}
