package com.astrientlabs.android.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public final class ImageUtils
{
	private ImageUtils()
	{
	}

	/**
	 * A copy of the bitmap with fewer colours: each red, green and blue value is rounded down to a
	 * multiple of step (alpha is kept). Null gives null.
	 */
	public static Bitmap decreaseColorDepth(Bitmap src, int step)
	{
		// A step of 0 throws ArithmeticException, and a step of 1 leaves the colours as they are.
		if (src == null) return null;
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++)
		{
			int p = pixels[i];
			// Integer division rounds down: with step 32, 200 becomes 6 * 32 = 192.
			int r = ((p >> 16) & 0xff) / step * step;
			int g = ((p >> 8) & 0xff) / step * step;
			int b = (p & 0xff) / step * step;
			pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		// The copy is always ARGB_8888, whatever the source's config.
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}
}
