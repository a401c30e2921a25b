/*
 * Searches Flickr photos by building REST query URLs and fetching them with a fresh HTTP client
 * per call. Jackson parses each JSON body into a FlickrResponse and ignores unknown properties.
 * One path goes from a Query through build and search to execute(String, boolean), straight to the
 * network. The Context path goes through search(Context, ...) to execute(Context, ...). There a
 * fresh cache file of up to three minutes old, holding at least one photo, answers instead of the
 * network, and each network result is written back. Any failure is logged and the result is null.
 */
package com.galroto.search;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class Flickr {

	public static final String TAG = "Flickr";
	public static final String SERVER = "https://api.flickr.com/services/rest/";

	private String consumerkey;

	private ObjectMapper mapper;

	public Flickr(String consumerkey, String comsumerSecret) {
		this.consumerkey = consumerkey;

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

	public String build(Query query) throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder(SERVER);
		// The page is derived as start / count, e.g. start 40 with count 20 gives page=2. A count
		// of zero throws ArithmeticException out of build.
		builder.append("?method=flickr.photos.search").append("&api_key=").append(consumerkey).append("&text=")
				.append(urlEncode(query.getTerm())).append("&privacy_filter=1")
				.append("&format=json&nojsoncallback=1").append("&page=").append(query.getStart() / query.getCount())
				.append("&per_page=").append(query.getCount());

		if (query.isFilter())
			builder.append("&safe_search=2");
		else
			builder.append("&safe_search=3");

		return builder.toString();
	}

	public FlickrResponse search(Query query) throws UnsupportedEncodingException {

		return search(query, fileCache);
	}

	public static final Flickr instance = new Flickr("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET");

	public String urlEncode(String in) throws UnsupportedEncodingException {
		// URLEncoder turns spaces into '+', e.g. "red fox" becomes "red+fox".
		return URLEncoder.encode(in, "UTF8");
	}

	public FlickrResponse search(Query query, boolean fileCache) throws UnsupportedEncodingException {
		return execute(build(query), fileCache);
	}

	public FlickrResponse execute(String url, boolean fileCache) {

		FlickrResponse result = null;
		try {

			HttpGet get = new HttpGet(com.galreza.stumblr.net.Hosts.url(url));

			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(get);

			// The status code is not checked, so any response body is handed to the parser. A
			// parse or network exception leaves the result null.
			result = mapper.readValue(response.getEntity().getContent(), FlickrResponse.class);

		} catch (Exception e) {
			Log.e(getClass().getName(), "execute", e);
		}
		return result;
	}

	/**
	 * Unlike build, this takes the page number directly and sends no per_page value.
	 */
	public FlickrResponse search(Context context, String term, int page, boolean safe, boolean fileCache)
			throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder(SERVER);
		builder.append("?method=flickr.photos.search").append("&api_key=").append(consumerkey).append("&text=")
				.append(urlEncode(term)).append("&privacy_filter=1").append("&format=json&nojsoncallback=1")
				.append("&page=").append(page);

		if (safe)
			builder.append("&safe_search=2");
		else
			builder.append("&safe_search=3");

		return execute(context, builder.toString(), fileCache);
	}

	public FlickrResponse execute(Context context, String url, boolean fileCache) {

		FlickrResponse result = null;
		try {

			if (fileCache) {
				// The file name comes from the URL's hash code, e.g. a hash of -123 gives
				// "-123.flickr.json" in the app cache directory.
				String name = new StringBuilder().append(url.hashCode()).append(".flickr.json").toString();

				File dir = context.getCacheDir();
				File cacheFile = new File(dir, name);

				// 3 * 60 * 1000 = 180000 ms, so entries are fresh for three minutes after their
				// last write.
				long maxCacheAge = 3 * 60 * 1000l;

				if (cacheFile.exists() && System.currentTimeMillis() < cacheFile.lastModified() + maxCacheAge) {

					try {
						result = mapper.readValue(cacheFile, FlickrResponse.class);
						// A cached response with no photos is not returned. The code falls through
						// to the network, and the new result overwrites the file.
						if (result.getPhotos() != null) {
							FlickrResponse.Photos p = result.getPhotos();
							if (p.getPhoto() != null && p.getPhoto().length > 0)
								return result;
						}
					} catch (Exception e) {
						Log.e("TAG", "getblog", e);
						// A file that cannot be read or parsed is deleted, and the code then
						// fetches from the network.
						cacheFile.delete();
					}
				}
			}

			HttpGet get = new HttpGet(com.galreza.stumblr.net.Hosts.url(url));

			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(get);

			result = mapper.readValue(response.getEntity().getContent(), FlickrResponse.class);

			if (fileCache) {
				String name = new StringBuilder().append(url.hashCode()).append(".flickr.json").toString();

				File dir = context.getCacheDir();
				File cacheFile = new File(dir, name);

				// Writing after each network fetch resets the file's modified time, which restarts
				// its three-minute window.
				mapper.writeValue(cacheFile, result);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "execute", e);
		}
		return result;
	}
}
