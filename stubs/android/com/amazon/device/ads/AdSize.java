package com.amazon.device.ads;

/**
 * Stand-in for the Amazon Mobile Ads SDK's AdSize: the banner size an AdLayout takes up, in dp.
 */
public class AdSize
{
	public static final AdSize SIZE_320x50 = new AdSize(320, 50);

	final int width;
	final int height;

	AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
