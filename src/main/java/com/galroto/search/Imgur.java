/*
 * Queries the Imgur v3 gallery API with search, subreddit and section listings. Each listing
 * builds a URL and hands it to one of two execute methods. Each request URL is OAuth-signed by the
 * consumer and also carries a "Client-ID" Authorization header, and Jackson parses the body into
 * an ImgurResponse. The variants without a Context go straight to the network. The Context
 * variants first try a cache file up to three minutes old that holds at least one data item, and
 * they save each fresh result. Errors are logged and give null.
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

public class Imgur {

	public static final String TAG = "Imgur";
	public static final String SERVER = "https://api.imgur.com/3";

	private String consumerkey;

	private ObjectMapper mapper;
	/**
	 * Built once from the key and secret, and reused to sign every request URL.
	 */
	private CommonsHttpOAuthConsumer consumer;

	public Imgur(String consumerkey, String comsumerSecret) {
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

	public String build(Query query) throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder(SERVER);

		builder.append("/gallery/search?q=").append(urlEncode(query.getTerm())).append("&page=")
				.append(query.getStart()).append("&count=").append(query.getCount()).append("&_format=json");

		return builder.toString();
	}

	public ImgurResponse search(Query query) throws UnsupportedEncodingException {

		return search(query, fileCache);
	}

	public static final Imgur instance = new Imgur("YOUR_IMGUR_CLIENT_ID", "YOUR_IMGUR_CLIENT_SECRET");

	public String urlEncode(String in) throws UnsupportedEncodingException {
		return URLEncoder.encode(in, "UTF8");
	}

	public ImgurResponse search(Query query, boolean fileCache) throws UnsupportedEncodingException {
		return execute(build(query), fileCache);
	}

	public ImgurResponse listReddit(String name, String sort, int page, boolean fileCache)
			throws UnsupportedEncodingException {
		// Only the name is URL-encoded. The sort and page are inserted raw, e.g. ("pics", "top",
		// 1) gives SERVER + "/gallery/r/pics/top/1.json?_format=json".
		return execute(SERVER + "/gallery/r/" + urlEncode(name) + "/" + sort + "/" + page + ".json?_format=json",
				fileCache);
	}

	public ImgurResponse listGallery(String section, String sort, int page, boolean fileCache)
			throws UnsupportedEncodingException {
		return execute(SERVER + "/gallery/" + urlEncode(section) + "/" + sort + "/" + page + ".json?_format=json",
				fileCache);
	}

	public ImgurResponse execute(String url, boolean fileCache) {

		ImgurResponse result = null;
		try {

			// sign returns the URL with OAuth parameters added, and that signed string is what
			// gets requested.
			String signedURL = consumer.sign(com.galreza.stumblr.net.Hosts.url(url));

			HttpGet get = new HttpGet(signedURL);
			get.setHeader("Authorization", "Client-ID " + consumerkey);

			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(get);

			// The status code is not checked. Any exception from signing, the request or parsing
			// is logged and leaves the result null.
			result = mapper.readValue(response.getEntity().getContent(), ImgurResponse.class);

		} catch (Exception e) {
			Log.e(getClass().getName(), "execute", e);
		}
		return result;
	}

	public ImgurResponse listReddit(Context context, String name, String sort, int page, boolean fileCache)
			throws UnsupportedEncodingException {
		return execute(context, SERVER + "/gallery/r/" + urlEncode(name) + "/" + sort + "/" + page + ".json?_format=json",
				fileCache);
	}

	public ImgurResponse listGallery(Context context, String section, String sort, int page, boolean fileCache)
			throws UnsupportedEncodingException {
		return execute(context,
				SERVER + "/gallery/" + urlEncode(section) + "/" + sort + "/" + page + ".json?_format=json", fileCache);
	}

	public ImgurResponse execute(Context context, String url, boolean fileCache) {

		ImgurResponse result = null;
		try {

			if (fileCache) {
				// The file name is the URL's hash code plus ".imgur.json", e.g. "-123.imgur.json",
				// stored under the app cache directory.
				String name = new StringBuilder().append(url.hashCode()).append(".imgur.json").toString();

				File dir = context.getCacheDir();
				File cacheFile = new File(dir, name);

				// 3 * 60 * 1000 = 180000 ms, a three-minute freshness window measured from the
				// file's last write.
				long maxCacheAge = 3 * 60 * 1000l;

				if (cacheFile.exists() && System.currentTimeMillis() < cacheFile.lastModified() + maxCacheAge) {

					try {
						result = mapper.readValue(cacheFile, ImgurResponse.class);
						// An empty or missing data array is not returned. The request runs again
						// and the new result overwrites the file.
						if (result.getData() != null && result.getData().length > 0)
							return result;
					} catch (Exception e) {
						Log.e("TAG", "getblog", e);
						// A file that cannot be parsed is deleted so it is not read again, and the
						// network request follows.
						cacheFile.delete();
					}
				}
			}

			String signedURL = consumer.sign(com.galreza.stumblr.net.Hosts.url(url));

			HttpGet get = new HttpGet(signedURL);
			get.setHeader("Authorization", "Client-ID " + consumerkey);

			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(get);

			result = mapper.readValue(response.getEntity().getContent(), ImgurResponse.class);

			if (fileCache) {
				String name = new StringBuilder().append(url.hashCode()).append(".imgur.json").toString();

				File dir = context.getCacheDir();
				File cacheFile = new File(dir, name);

				// Every successful network parse is written, which resets the file's modified
				// time.
				mapper.writeValue(cacheFile, result);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "execute", e);
		}
		return result;
	}
}
