package com.amazon.device.ads;

/**
 * Stand-in for the Amazon Mobile Ads SDK's Ad: the ad a listener hears about (here always the
 * AdLayout that shows it).
 */
public interface Ad
{
}
