package com.astrientlabs.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable for a loaded image (the bitmap may be null). Screens recycle these bitmaps when
 * they free memory, so a recycled bitmap is skipped when drawing instead of failing.
 */
public class AstrientBitmapDrawable extends BitmapDrawable
{
	public AstrientBitmapDrawable(Bitmap bitmap)
	{
		super(null, bitmap);
	}

	@Override
	public void draw(Canvas canvas)
	{
		Bitmap bitmap = getBitmap();
		// A recycled bitmap would throw when drawn, so this drawable draws nothing until it is
		// replaced.
		if (bitmap != null && !bitmap.isRecycled()) super.draw(canvas);
	}
}
