package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Amazon Mobile Ads SDK's AdLayout, a plain stand-in ad service: a banner view
 * that shows a grey placeholder instead of an ad, and on loadAd tells its listener, on the main
 * thread, that an ad was loaded. No ad service is reached.
 */
public class AdLayout extends FrameLayout implements Ad
{
	private AdListener listener;

	public AdLayout(Activity activity)
	{
		this(activity, AdSize.SIZE_320x50);
	}

	public AdLayout(Activity activity, AdSize size)
	{
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		TextView placeholder = new TextView(activity);
		placeholder.setText("Ad");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setTextColor(Color.DKGRAY);
		placeholder.setBackgroundColor(Color.LTGRAY);
		addView(placeholder, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(size.height * density)));
	}

	public void setListener(AdListener listener)
	{
		this.listener = listener;
	}

	public boolean loadAd(AdTargetingOptions options)
	{
		// Always reports a loaded ad and never calls onAdFailedToLoad, unlike the Amazon SDK,
		// which requests an ad.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				// the listener is cleared when the screen is destroyed
				if (listener != null)
				{
					listener.onAdLoaded(AdLayout.this, new AdProperties());
				}
			}
		});
		return true;
	}

	public void destroy()
	{
		listener = null;
	}
}
