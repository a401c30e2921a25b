/*
 * Loads one page of FileRecord seeds for the Seeds activity. doInBackground first looks in
 * CacheHelper.NETWORK under a key built from page size and page number. On a miss it POSTs the
 * page parameters and an adult flag as a form, parses the JSON array response and caches the list.
 * onPostExecute hands the list to the activity or shows a network or generic error.
 */
package com.galreza.stumblr.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.FileRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.Seeds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class SeedsTask extends AsyncTask<Void, Void, Exception>{
	private Seeds activity;
	private List<FileRecord> files;
	private int pageNumber;
	private int pageSize;
	
	public SeedsTask(Seeds activity, int pageNumber, int pageSize) {
		this.activity= activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}
	@Override
	protected Exception doInBackground(Void... params) {
		try {
			// For example pageSize 20 and pageNumber 3 give the key "seeds.20.3", so each page is
			// cached separately.
			String key = "seeds."+pageSize+"."+pageNumber;
			files = (List<FileRecord>) CacheHelper.NETWORK.get(key);
			if(files==null) {
				SharedPreferences prefs = Session.getSettings(activity);
				// The adult flag is the inverse of the filter setting, so the default filter of
				// true sends isadult=false.
				boolean isAdult = !prefs.getBoolean("search.cloudfilter", true);
				String url = com.galreza.stumblr.net.Hosts.url("http://seeds-api.example/r/YOUR_APP_ID//seeds");
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
				nvps.add(new BasicNameValuePair("ps", String.valueOf(pageSize)));
				nvps.add(new BasicNameValuePair("pn", String.valueOf(pageNumber)));
				nvps.add(new BasicNameValuePair("isadult", String.valueOf(isAdult)));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost(url);
		        httppost.setEntity(entity);
		        HttpResponse response = httpclient.execute(httppost);
		        StatusLine sl = response.getStatusLine();
		        if(sl.getStatusCode()==HttpStatus.SC_OK) {
		        	InputStream in = response.getEntity().getContent();
					ObjectMapper om = new ObjectMapper();
					// Unknown JSON fields are ignored, so extra server fields don't fail the
					// parse.
					om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					TypeFactory typeFactory = om.getTypeFactory();

		        	files = om.readValue(in, typeFactory.constructCollectionType(ArrayList.class, FileRecord.class));
		        } else {
		        	// a non-200 response is a failure, shown as the error message
		        	throw new Exception(sl.getReasonPhrase());
		        }
		        // Only reached after a 200 response, so error responses are never cached.
		        CacheHelper.NETWORK.put(key, files);
		    }
		} catch (Exception e) {
			// Failures from the HTTP call itself are IOExceptions and show the network error.
			return e;
		}
		return null;
	}

	public int getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(int pageNumber) {
		// Changing it only affects a task that has not run yet, since doInBackground reads it to
		// build the key and the request.
		this.pageNumber = pageNumber;
	}
	protected void onPreExecute() {
		activity.setBackgroundActivity(true);
	}
	protected void onPostExecute(Exception exception) {
		activity.setBackgroundActivity(false);
		if(exception==null) {
			// files comes from either the cache or the fresh response.
			activity.addResults(this, files);
		} else {
			Log.e(getClass().getName(), exception.getMessage(), exception);
			if(exception instanceof IOException) {
				BasicActivity.showMessage(activity, R.string.error_network);
			} else {
				BasicActivity.showMessage(activity, R.string.error_unknown);
			}
		}
	}
}
