/*
 * Sends search queries to a relay server and parses the JSON replies into SearchResponse objects.
 * Each request posts two form fields: "object", the query as JSON encrypted with a key built from
 * a fixed string, and "n", the current time in milliseconds encrypted with the query term.
 * execute(Query) always goes to the network, while execute(Context, Query) and findBlogs first try
 * a cache file in the app cache directory that stays valid for three minutes. Any failure,
 * including a reply other than 200, is logged and the method returns null.
 */
package com.galroto.search;

import android.content.Context;
import android.util.Log;

import com.astrientlabs.android.util.StringEncryptor;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class YahooSearch
{
	private ObjectMapper mapper;

	public static final String YAHOO_SERVER="http://yboss.yahooapis.com/ysearch/";

	public YahooSearch()
	{
		mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public SearchResponse execute(Query q)
	{
		SearchResponse response = null;
		try
		{
			StringEncryptor se = new StringEncryptor();
			ObjectMapper mapper = Session.getObjectMapper();
			// The key is the hash code of a fixed string written in hexadecimal, so it is the same
			// on every call.
			final String PASSWORD=Integer.toHexString("PASSWORD_SEED".hashCode());
			String opt = se.encryptToString(PASSWORD , mapper.writeValueAsString(q).getBytes());
			final String url=com.galreza.stumblr.net.Hosts.url("http://sync-host.example/r/APP_KEY/primesearch"); 
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
			nvps.add(new BasicNameValuePair("object", opt));
			long ts = System.currentTimeMillis();
			// opt is reused here: the encrypted query has already been added to the list, so
			// overwriting it only changes what goes into "n".
			opt = String.valueOf(ts);
			nvps.add(new BasicNameValuePair("n", se.encryptToString(q.getTerm(), opt.getBytes())));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
            httppost.setEntity(entity);
            HttpResponse res = httpclient.execute(httppost);
            StatusLine sl = res.getStatusLine();

			if (sl.getStatusCode()!=200)
			{
				Log.d(q.getService()+": "+q.getTerm()+": failed ", res.getStatusLine().toString());
				// Thrown so that the catch below logs it and the method returns null instead of
				// parsing an error body.
				throw new Exception(res.getStatusLine().getReasonPhrase());
			}
			response = mapper.readValue(res.getEntity().getContent(), SearchResponse.class);
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "execute", e);
		}
		return response;
	}
	
	public SearchResponse execute(Context context, Query q)
	{
		SearchResponse response = null;
		try
		{
			StringEncryptor se = new StringEncryptor();
			ObjectMapper mapper = Session.getObjectMapper();
			final String PASSWORD=Integer.toHexString("PASSWORD_SEED".hashCode());
			String opt = se.encryptToString(PASSWORD , mapper.writeValueAsString(q).getBytes());
			final String url=com.galreza.stumblr.net.Hosts.url("http://sync-host.example/r/APP_KEY/primesearch"); 
			
			// The file name is the hash code of the encrypted query plus ".ysearch.json", so equal
			// encrypted strings share one file.
			String cacheKey = new StringBuilder(String.valueOf(opt.hashCode())).append(".ysearch.json").toString();
			File cacheFile = new File(context.getCacheDir(), cacheKey);
			boolean loaded=false;
			// 180000 ms is three minutes; a file last written longer ago than that is ignored and
			// fetched again.
			long timeout = 180000;
			if (cacheFile.exists() && System.currentTimeMillis() < (cacheFile.lastModified() + timeout))
			{
				try
				{
					response = mapper.readValue(cacheFile, SearchResponse.class);
					// A cached reply without results does not count as loaded, so the network
					// request still runs.
					if (response.getBossresponse()!=null && response.getBossresponse().getSearchResults()!=null)
					{
						loaded=true;
					}
				}
				catch (Exception e)
				{
					Log.e("TAG", "getblog", e);
					// A cache file that cannot be parsed is deleted so that the fresh reply
					// written below replaces it.
					cacheFile.delete();
				}
			}
			if (!loaded)
			{
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
				nvps.add(new BasicNameValuePair("object", opt));
				long ts = System.currentTimeMillis();
				opt = String.valueOf(ts);
				nvps.add(new BasicNameValuePair("n", se.encryptToString(q.getTerm(), opt.getBytes())));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
	            httppost.setEntity(entity);
	            HttpResponse res = httpclient.execute(httppost);
				if (res.getStatusLine().getStatusCode()!=200)
				{
					Log.d(q.getService()+": "+q.getTerm()+": failed ", res.getStatusLine().toString());
					throw new Exception(res.getStatusLine().getReasonPhrase());
				}
				response = mapper.readValue(res.getEntity().getContent(), SearchResponse.class);
				// Only a reply that parsed is cached; a non-200 status throws before this line and
				// leaves any old file as it was.
				mapper.writeValue(cacheFile, response);
			}
			
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "execute", e);
		}
		return response;
	}
	
	public SearchResponse findBlogs(Context context, Query q)
	{
		SearchResponse response = null;
		try
		{
			StringEncryptor se = new StringEncryptor();
			ObjectMapper mapper = Session.getObjectMapper();
			final String PASSWORD=Integer.toHexString("PASSWORD_SEED".hashCode());
			String opt = se.encryptToString(PASSWORD , mapper.writeValueAsString(q).getBytes());

			final String url=com.galreza.stumblr.net.Hosts.url("http://sync-host.example/r/APP_KEY/blogsearch"); 
			
			// A different suffix from execute, so blog searches and ordinary searches for the same
			// query never share a cache file.
			String cacheKey = new StringBuilder(String.valueOf(opt.hashCode())).append(".bsearch.json").toString();
			File cacheFile = new File(context.getCacheDir(), cacheKey);
			boolean loaded=false;
			long timeout = 180000;
			if (cacheFile.exists() && System.currentTimeMillis() < (cacheFile.lastModified() + timeout))
			{
				try
				{
					response = mapper.readValue(cacheFile, SearchResponse.class);
					if (response.getBossresponse()!=null && response.getBossresponse().getSearchResults()!=null)
					{
						loaded=true;
					}
				}
				catch (Exception e)
				{
					Log.e("TAG", "getblog", e);
					cacheFile.delete();
				}
			}
			if (!loaded)
			{
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
				nvps.add(new BasicNameValuePair("object", opt));
				long ts = System.currentTimeMillis();
				opt = String.valueOf(ts);
				nvps.add(new BasicNameValuePair("n", se.encryptToString(q.getTerm(), opt.getBytes())));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
	            httppost.setEntity(entity);
	            HttpResponse res = httpclient.execute(httppost);
				if (res.getStatusLine().getStatusCode()!=200)
				{
					Log.d(q.getService()+": "+q.getTerm()+": failed ", res.getStatusLine().toString());
					throw new Exception(res.getStatusLine().getReasonPhrase());
				}
				response = mapper.readValue(res.getEntity().getContent(), SearchResponse.class);
				// Rewriting the file resets its modified time, starting a new three-minute window.
				mapper.writeValue(cacheFile, response);
			}			
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "execute", e);
		}
		return response;
	}

}
