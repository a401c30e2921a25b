package com.astrientlabs.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows Tuples in rows of the given layout: the second value in one TextView, the third in
 * another. The first value is the row's id and is not shown.
 */
public class TupleAdapter<A, B, C> extends ArrayAdapter<Tuple<A, B, C>>
{
	private int layoutId;
	private int firstTextId;
	private int secondTextId;
	private LayoutInflater inflater;

	public TupleAdapter(Context context, int layoutId, int firstTextId, int secondTextId)
	{
		// super gets the layout, but getView inflates and fills the row itself, so ArrayAdapter's
		// own single-TextView binding is never used.
		super(context, layoutId);
		this.layoutId = layoutId;
		this.firstTextId = firstTextId;
		this.secondTextId = secondTextId;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row is reused as it is, so it must come from the same layout.
		if (view == null)
		{
			view = inflater.inflate(layoutId, parent, false);
		}
		// A null value shows as empty text, not as "null". Both ids must name TextViews in the
		// layout.
		Tuple<A, B, C> tuple = getItem(position);
		((TextView) view.findViewById(firstTextId)).setText(tuple.second == null ? "" : String.valueOf(tuple.second));
		((TextView) view.findViewById(secondTextId)).setText(tuple.third == null ? "" : String.valueOf(tuple.third));
		return view;
	}
}
