package com.galreza.stumblr.net;

/**
 * Points the remote URLs that the app names at another server when the Java system property
 * stumblr.server is set: http://host/path becomes &lt;stumblr.server&gt;/host/path. Unset, as on a
 * phone, every URL stays as it is.
 */
public class Hosts
{
	public static final String PROPERTY = "stumblr.server";

	public static String url(String url)
	{
		String server = System.getProperty(PROPERTY);
		// A URL that already starts with the server is returned as it is, so calling url() twice
		// does not add the prefix again.
		if ( server == null || server.length() == 0 || url == null || url.startsWith(server) ) return url;

		int start = url.indexOf("://");
		// A URL without "://" is returned unchanged.
		if ( start == -1 ) return url;

		return server + "/" + url.substring(start + 3);
	}
}
