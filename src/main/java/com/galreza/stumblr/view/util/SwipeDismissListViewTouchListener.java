package com.galreza.stumblr.view.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Set as a ListView's touch listener: a row dragged sideways follows the finger and, when let go
 * past half its width, slides out and is reported to the callback to be removed. Swipes are off
 * while the list scrolls (see makeScrollListener).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener
{
	public interface OnDismissCallback
	{
		/**
		 * The rows to remove, highest position first.
		 */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	/**
	 * In milliseconds, for both the slide out and the snap back.
	 */
	private static final long SLIDE_DURATION = 200;

	private final ListView listView;
	private final OnDismissCallback callback;
	private final int slop;
	private boolean enabled = true;
	private float downX;
	private float downY;
	private View downView;
	private int downPosition = ListView.INVALID_POSITION;
	private boolean swiping;

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback)
	{
		this.listView = listView;
		this.callback = callback;
		// A finger may drift this many pixels before a drag counts as a move.
		this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	/**
	 * A scroll listener for the list to pass its events to: while the user scrolls the list, rows
	 * cannot be swiped.
	 */
	public AbsListView.OnScrollListener makeScrollListener()
	{
		return new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Only a finger-driven scroll blocks swipes. The idle and fling states allow them
				// again.
				enabled = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		};
	}

	public boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// Reset on every down, so a gesture never inherits the last one's row.
			downView = null;
			swiping = false;
			if (!enabled) return false;
			// Screen coordinates do not shift as the row itself is translated.
			downX = event.getRawX();
			downY = event.getRawY();
			downView = findChild((int) event.getX(), (int) event.getY());
			downPosition = downView == null ? ListView.INVALID_POSITION : listView.getPositionForView(downView);
			// False leaves the down to the list, so it can still scroll or click.
			return false;

		case MotionEvent.ACTION_MOVE:
			if (downView == null) return false;
			float dx = event.getRawX() - downX;
			// A swipe starts only past the slop and when the drag is more sideways than vertical,
			// so vertical drags stay scrolls.
			if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getRawY() - downY))
			{
				swiping = true;
				// Keeps parents of the list from taking over the rest of the gesture.
				listView.requestDisallowInterceptTouchEvent(true);
				// The list stops its own handling of this touch (no scroll, click or long click).
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping)
			{
				downView.setTranslationX(dx);
				// The row fades linearly: a drag of half the width leaves alpha 0.5.
				downView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / downView.getWidth()));
				return true;
			}
			return false;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (downView == null || !swiping)
			{
				downView = null;
				return false;
			}
			final View row = downView;
			// Copied now because the end action runs after these fields may have been reset by the
			// next touch.
			final int position = downPosition;
			float moved = event.getRawX() - downX;
			downView = null;
			swiping = false;
			// A cancel always snaps back. An up dismisses only past half the width, e.g. more than
			// 240 px on a 480 px row.
			if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(moved) > row.getWidth() / 2)
			{
				row.animate().translationX(moved > 0 ? row.getWidth() : -row.getWidth()).alpha(0f).setDuration(SLIDE_DURATION)
						.withEndAction(new Runnable()
						{
							public void run()
							{
								// The row view is reused by the list, so it is put back first.
								row.setTranslationX(0);
								row.setAlpha(1f);
								// Only one position is ever passed, so the highest-first order
								// holds.
								callback.onDismiss(listView, new int[] { position });
							}
						});
			}
			else
			{
				row.animate().translationX(0).alpha(1f).setDuration(SLIDE_DURATION);
			}
			// Consuming the up keeps the list from treating it as a click.
			return true;
		}
		return false;
	}

	/**
	 * The row under the given point of the list, or null.
	 */
	private View findChild(int x, int y)
	{
		Rect rect = new Rect();
		for (int i = 0; i < listView.getChildCount(); i++)
		{
			View child = listView.getChildAt(i);
			child.getHitRect(rect);
			// Hit rects are in the list's coordinates, and the first child that contains the point
			// wins.
			if (rect.contains(x, y)) return child;
		}
		return null;
	}
}
