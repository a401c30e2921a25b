package com.amazon.device.ads;

/**
 * Stand-in for the Amazon Mobile Ads SDK's AdProperties: what the stand-in AdLayout hands its
 * listener with a loaded ad.
 */
public class AdProperties
{
}
