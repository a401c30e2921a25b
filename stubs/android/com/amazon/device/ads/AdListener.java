package com.amazon.device.ads;

/**
 * Stand-in for the Amazon Mobile Ads SDK's AdListener: what an AdLayout tells its screen.
 */
public interface AdListener
{
	public void onAdLoaded(Ad ad, AdProperties properties);

	public void onAdFailedToLoad(Ad ad, AdError error);

	public void onAdExpanded(Ad ad);

	public void onAdCollapsed(Ad ad);

	public void onAdDismissed(Ad ad);
}
