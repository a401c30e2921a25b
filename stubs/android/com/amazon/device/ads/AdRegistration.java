package com.amazon.device.ads;

/**
 * Stand-in for the Amazon Mobile Ads SDK's AdRegistration: no ad service is reached, so the app
 * key and the test mode are not needed and not kept.
 */
public class AdRegistration
{
	public static void setAppKey(String key)
	{
	}

	public static void enableTesting(boolean enable)
	{
	}
}
