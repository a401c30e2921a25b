package com.galroto.search;

import com.galreza.stumblr.net.Hosts;

/**
 * One photo of a Flickr search. Flickr gives no image URL: it is built from the farm, server, id
 * and secret, with a size suffix for the smaller sizes; without one it is the 500 pixel image.
 */
public class FlickrImage
{
	/** The size suffixes of Flickr's static image URLs. */
	public enum ThumbnailSize
	{
		/**
		 * name() is the URL suffix, so renaming a constant changes every URL built with it.
		 */
		s, q, t, m, n, z, c, b
	}

	private String id;
	private String owner;
	private String secret;
	private String server;
	private int farm;
	private String title;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getSecret()
	{
		return secret;
	}

	public void setSecret(String secret)
	{
		this.secret = secret;
	}

	public String getServer()
	{
		return server;
	}

	public void setServer(String server)
	{
		this.server = server;
	}

	public int getFarm()
	{
		return farm;
	}

	public void setFarm(int farm)
	{
		this.farm = farm;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getUrl(ThumbnailSize size)
	{
		// Example: farm 5, server "1234", id "99", secret "abc" and size m give
		// farm5.staticflickr.com/1234/99_abc_m.jpg. A null size gives 99_abc.jpg.
		return Hosts.url("https://farm" + farm + ".staticflickr.com/" + server + "/" + id + "_" + secret
				+ (size == null ? "" : "_" + size.name()) + ".jpg");
	}

	public String getPageUrl()
	{
		return "https://www.flickr.com/photos/" + owner + "/" + id;
	}
}
