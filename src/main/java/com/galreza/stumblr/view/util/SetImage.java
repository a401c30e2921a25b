package com.galreza.stumblr.view.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.astrientlabs.android.util.AstrientBitmapDrawable;

/**
 * Posted to the UI thread when an image has loaded: shows the bitmap in the ImageView. The first
 * two arguments (whom the image was loaded for, and its adapter) are not needed for that; every
 * caller passes null for them.
 */
public class SetImage implements Runnable
{
	private ImageView imageView;
	private Bitmap bitmap;

	public SetImage(Object key, Object adapter, ImageView imageView, Bitmap bitmap)
	{
		this.imageView = imageView;
		this.bitmap = bitmap;
	}

	public void run()
	{
		// This must run on the UI thread, because views may only be touched there. Each run wraps
		// the bitmap in a new drawable.
		imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
	}
}
