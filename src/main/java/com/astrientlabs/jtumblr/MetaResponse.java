package com.astrientlabs.jtumblr;

/**
 * The reply of an API call whose result is only its status: like, follow, post, reblog.
 */
public class MetaResponse extends TumblrObject
{
}
