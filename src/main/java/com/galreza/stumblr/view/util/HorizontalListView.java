/*
 * After the data changes, the next layout rebuilds every item view from the adapter. Each layout
 * then measures all items and places them side by side, shifted left by the scroll offset. The
 * gesture detector gets every touch from dispatchTouchEvent: a drag changes that offset and asks
 * for a layout, and a tap or long press maps to the item whose bounds contain the point. The data
 * observer and setAdapter only set the dataChanged flag, and onLayout does the rebuild.
 */
package com.galreza.stumblr.view.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out left to right that scrolls sideways with a finger. A tap on an item reports an
 * item click, a long press an item long click. The item views are made again when the adapter's
 * data changes.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
	private ListAdapter adapter;
	/**
	 * Pixels the row is scrolled to the left; onLayout keeps it between 0 and the amount by which
	 * the items are wider than the view.
	 */
	private int scrollOffset;
	/**
	 * Set when the children must be rebuilt from the adapter, and cleared by onLayout once it has
	 * done so.
	 */
	private boolean dataChanged;
	private final GestureDetector gestureDetector;

	private final DataSetObserver observer = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated()
		{
			// An invalidated adapter is handled like changed data: the views are rebuilt from
			// whatever the adapter now reports.
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Returning true on down keeps the detector following the gesture, so scroll, tap
				// and long press events arrive.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// distanceX is positive when the finger moves left, so the offset grows and the
				// items move left; a 30-pixel drag to the left adds 30.
				scrollOffset += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				int i = childAt(e);
				if (i == -1) return false;
				// The child index equals the adapter position, because every item's view is added
				// in order and none is recycled.
				return performItemClick(getChildAt(i), i, adapter.getItemId(i));
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				int i = childAt(e);
				if (i != -1 && getOnItemLongClickListener() != null)
				{
					getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(i), i, adapter.getItemId(i));
				}
			}
		});
	}

	@Override
	public ListAdapter getAdapter()
	{
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		// A new adapter starts at its first item.
		scrollOffset = 0;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	@Override
	public void setSelection(int position)
	{
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) return;
		if (dataChanged)
		{
			// No view is reused: each item gets a fresh view from getView, with no convertView.
			removeAllViewsInLayout();
			for (int i = 0; i < adapter.getCount(); i++)
			{
				View child = adapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				// An item without layout params is given wrap-content width and full height.
				if (params == null) params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				addViewInLayout(child, -1, params, true);
			}
			dataChanged = false;
		}
		int height = bottom - top;
		int total = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// The width is unbounded, so each item takes its natural width, and the height is
			// capped at the view's.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			total += child.getMeasuredWidth();
		}
		// Scrolling stops at either end of the row of items.
		scrollOffset = Math.max(0, Math.min(scrollOffset, total - (right - left)));
		// For example, items 500 px wide in total inside a 300 px view allow offsets from 0 to
		// 200. Narrower items make total minus width negative, which pins the offset at 0.
		int x = -scrollOffset;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		boolean handled = super.dispatchTouchEvent(event);
		// The children see the event first, and the detector sees it anyway, so a drag that starts
		// on a clickable item still scrolls the row.
		return gestureDetector.onTouchEvent(event) || handled;
	}

	/**
	 * The index of the item under the event, or -1.
	 */
	private int childAt(MotionEvent e)
	{
		Rect rect = new Rect();
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).getHitRect(rect);
			// Hit rects and the event's x and y are both in this view's coordinates, and the rects
			// already include the scroll shift.
			if (rect.contains((int) e.getX(), (int) e.getY())) return i;
		}
		return -1;
	}
}
