package com.galroto.booru;

import com.galreza.stumblr.net.Hosts;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * An image board with the Danbooru post API: {server}/post/index.json?page=&limit=&tags= lists its
 * posts newest first, a page at a time (pages count from 1), all of them or those with every one
 * of the given tags.
 */
public class Booru
{
	/** The board searched by search(...), the one the app opens by default. */
	private static final String DEFAULT_SERVER = "http://sonohara.donmai.us";

	private String server;
	private String title;
	private ObjectMapper mapper;

	public Booru(String server, String title)
	{
		this.server = server;
		this.title = title;
		mapper = new ObjectMapper();
		// Without this, any JSON field BooruPost does not map would make the read fail.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public String getServer()
	{
		return server;
	}

	public String getTitle()
	{
		return title;
	}

	public BooruPost[] findPosts(int page, int limit) throws IOException
	{
		return findPosts(page, limit, null);
	}

	public BooruPost[] findPosts(int page, int limit, String tags) throws IOException
	{
		StringBuilder url = new StringBuilder(Hosts.url(server)).append("/post/index.json?page=").append(page)
				.append("&limit=").append(limit);
		if (tags != null)
			url.append("&tags=").append(URLEncoder.encode(tags, "UTF-8"));

		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(new HttpGet(url.toString()));
		if (response.getStatusLine().getStatusCode() != 200)
			throw new IOException(server + ": " + response.getStatusLine());
		// The reply must be a JSON array of posts.
		return mapper.readValue(response.getEntity().getContent(), BooruPost[].class);
	}

	/**
	 * The default board's posts with the term's tags; page counts from 0 here.
	 */
	public static BooruPost[] search(String term, int page, int limit) throws IOException
	{
		return new Booru(DEFAULT_SERVER, DEFAULT_SERVER.substring(7)).findPosts(page + 1, limit, term);
	}
}
