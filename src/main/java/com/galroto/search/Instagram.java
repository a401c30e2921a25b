/*
 * Fetches Instagram media as recent posts under a tag, or a single media item by name, as
 * InstagramResponse objects parsed by Jackson, which ignores unknown properties. Both entry points
 * go through execute. It serves a cache file up to three minutes old that holds at least one data
 * item. Otherwise it requests the URL, which carries the client id as a query parameter, and
 * writes the fresh result to the cache file. Failures are logged and give null.
 */
package com.galroto.search;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class Instagram {

	public static final String TAG = "Instagram";
	public static final String SERVER = "https://api.instagram.com/v1/";

	private String consumerkey;

	private ObjectMapper mapper;
	private CommonsHttpOAuthConsumer consumer;

	public Instagram(String consumerkey, String comsumerSecret) {
		this.consumerkey = consumerkey;

		consumer = new CommonsHttpOAuthConsumer(consumerkey, comsumerSecret);
		mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	private boolean fileCache;

	/**
	 * @return the fileCache
	 */
	public boolean isFileCache() {
		return fileCache;
	}

	/**
	 * @param fileCache
	 *            the fileCache to set
	 */
	public void setFileCache(boolean fileCache) {
		this.fileCache = fileCache;
	}

	public String build(String tag) throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder(SERVER);

		// The client id travels as a query parameter, e.g. tag "cats" gives SERVER +
		// "/tags/cats/media/recent?client_id=" + key.
		builder.append("/tags/").append(urlEncode(tag)).append("/media/recent").append("?client_id=")
				.append(consumerkey);

		return builder.toString();
	}

	public static final Instagram instance = new Instagram("YOUR_INSTAGRAM_CLIENT_ID",
			"YOUR_INSTAGRAM_CLIENT_SECRET");

	public String urlEncode(String in) throws UnsupportedEncodingException {
		// Spaces are removed before encoding, so "sunset beach" becomes "sunsetbeach".
		return URLEncoder.encode(in.replaceAll(" ", ""), "UTF8");
	}

	public InstagramResponse listTag(Context context, String tag, boolean fileCache)
			throws UnsupportedEncodingException {
		return execute(context, build(tag), fileCache);
	}

	public InstagramResponse list(Context context, String name, boolean fileCache) throws UnsupportedEncodingException {
		return execute(context, SERVER + "/media/" + urlEncode(name) + "?client_id=" + consumerkey, fileCache);
	}

	public InstagramResponse execute(Context context, String url, boolean fileCache) {

		InstagramResponse result = null;
		try {

			if (fileCache) {
				String name = new StringBuilder().append(url.hashCode()).append(".instagramposts.json").toString();

				File dir = context.getCacheDir();
				File cacheFile = new File(dir, name);

				// 3 * 60 * 1000 = 180000 ms, three minutes from the file's last write.
				long maxCacheAge = 3 * 60 * 1000l;

				if (cacheFile.exists() && System.currentTimeMillis() < cacheFile.lastModified() + maxCacheAge) {

					try {
						result = mapper.readValue(cacheFile, InstagramResponse.class);
						// A cached response with no data falls through to the network and is
						// overwritten.
						if (result.getData() != null && result.getData().length > 0)
							return result;
					} catch (Exception e) {
						Log.e("TAG", "getblog", e);
						// A file that cannot be parsed is deleted, and the network request
						// follows.
						cacheFile.delete();
					}
				}
			}

			// the request goes out unsigned; the signed URL is not used
			String signedURL = com.galreza.stumblr.net.Hosts.url(url);
			consumer.sign(url);

			HttpGet get = new HttpGet(signedURL);

			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(get);

			// The status code is not checked. Any request or parse exception is logged and leaves
			// the result null.
			result = mapper.readValue(response.getEntity().getContent(), InstagramResponse.class);

			if (fileCache) {
				String name = new StringBuilder().append(url.hashCode()).append(".instagramposts.json").toString();

				File dir = context.getCacheDir();
				File cacheFile = new File(dir, name);

				// The file is named from the URL's hash plus ".instagramposts.json". Rewriting it
				// restarts its three-minute window.
				mapper.writeValue(cacheFile, result);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "execute", e);
		}
		return result;
	}
}
