package com.amazon.device.ads;

/**
 * Stand-in for the Amazon Mobile Ads SDK's AdTargetingOptions, passed to AdLayout.loadAd.
 */
public class AdTargetingOptions
{
}
