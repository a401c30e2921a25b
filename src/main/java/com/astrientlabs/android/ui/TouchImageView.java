package com.astrientlabs.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture fits the view and can be zoomed with two fingers and panned with one
 * while zoomed. A tap is a click, a long press a long click. canMove tells an enclosing pager
 * whether a gesture belongs to the picture (a pinch, or a pan that still has room to move).
 */
public class TouchImageView extends ImageView
{
	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private float zoom = 1f;
	private float offsetX;
	private float offsetY;
	private float lastCheckX;

	public TouchImageView(Context context)
	{
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		// Only the MATRIX scale type lets the matrix set in apply take effect.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// Zoom stays between 1 (fitted) and MAX_ZOOM, so pinching in at 1 does nothing.
				zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// GestureDetector reports the scroll, tap and long press that follow only when
				// onDown returns true.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// At zoom 1 the picture fits, so a one-finger move does not pan.
				if (zoom > 1f)
				{
					// distanceX is the last position minus the current one, so subtracting moves
					// the picture with the finger.
					offsetX -= distanceX;
					offsetY -= distanceY;
					apply();
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return performClick();
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				performLongClick();
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		reset();
	}

	@Override
	public void setImageResource(int resId)
	{
		super.setImageResource(resId);
		reset();
	}

	/**
	 * A new picture starts fitted and centred.
	 */
	private void reset()
	{
		zoom = 1f;
		offsetX = 0;
		offsetY = 0;
		apply();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit depends on the view's size, so the matrix is rebuilt whenever it changes.
		apply();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);
		// During a pinch the gesture detector gets no events, so moving fingers do not also pan.
		if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
		// Consumes every event so the rest of the gesture keeps coming here.
		return true;
	}

	/**
	 * True when this gesture should go to the picture rather than to a pager around it: a pinch,
	 * or a move (left or right since the last event seen here) that the zoomed picture can still
	 * follow.
	 */
	public boolean canMove(MotionEvent event)
	{
		float x = event.getX();
		float dx = x - lastCheckX;
		// Updated before any early return, so the next call measures dx from this event.
		lastCheckX = x;
		if (event.getPointerCount() > 1) return true;
		if (zoom <= 1f) return false;
		float room = roomX();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN || dx == 0) return room > 0;
		// A finger moving right (dx > 0) pans towards offsetX = room; at that edge the gesture
		// goes to the pager.
		return dx > 0 ? offsetX < room : offsetX > -room;
	}

	/**
	 * Half of the amount by which the scaled picture is wider than the view: how far it can be
	 * moved each way from the centre.
	 */
	private float roomX()
	{
		Drawable d = getDrawable();
		if (d == null) return 0;
		return Math.max(0, (d.getIntrinsicWidth() * fitScale(d) * zoom - getWidth()) / 2);
	}

	private float fitScale(Drawable d)
	{
		// The smaller ratio, so the whole picture shows: 1000x500 in a 500x500 view gives min(0.5,
		// 1) = 0.5.
		return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
	}

	/**
	 * Scales the picture to fit, then by the zoom, centres it and moves it by the offset, kept
	 * within the picture's edges.
	 */
	private void apply()
	{
		Drawable d = getDrawable();
		// matrix is null while the ImageView constructor sets a drawable, because this override
		// runs before the fields are initialised. Without a sized picture and view nothing is done
		// until onSizeChanged or the next picture.
		if (matrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) return;
		float scale = fitScale(d) * zoom;
		float w = d.getIntrinsicWidth() * scale;
		float h = d.getIntrinsicHeight() * scale;
		float roomX = Math.max(0, (w - getWidth()) / 2);
		float roomY = Math.max(0, (h - getHeight()) / 2);
		// E.g. a picture 1200 px wide at this scale in a 600 px view gives roomX 300, so offsetX
		// stays within -300..300.
		offsetX = Math.max(-roomX, Math.min(roomX, offsetX));
		offsetY = Math.max(-roomY, Math.min(roomY, offsetY));
		matrix.setScale(scale, scale);
		// (600 - 1200) / 2 = -300 centres that picture; the offset is added on top.
		matrix.postTranslate((getWidth() - w) / 2 + offsetX, (getHeight() - h) / 2 + offsetY);
		setImageMatrix(matrix);
	}
}
