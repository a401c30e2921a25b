package com.amazon.device.ads;

/**
 * Stand-in for the Amazon Mobile Ads SDK's AdError. The stand-in AdLayout never fails, so none is
 * ever made; it exists for the listeners' onAdFailedToLoad.
 */
public class AdError
{
}
