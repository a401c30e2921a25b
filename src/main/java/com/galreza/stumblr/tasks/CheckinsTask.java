/*
 * Fetches one page of check-in records from the remote service, or takes it from the shared
 * network cache, and reports through a Callback. On a cache miss it posts the page size and number
 * and parses the JSON reply into UserCheckin objects, ignoring unknown fields. It then loads each
 * record's blog on this background thread, using a per-user cache file, before storing the list.
 * Callers read the list with getRecords once finished is called.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.UserCheckin;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class CheckinsTask extends AsyncTask<Void,Void,Exception> {
	/**
	 * Directory for the per-user blog cache files used while preloading.
	 */
	private File						cacheDir;
	private Callback<CheckinsTask>		callback;
	private int 						pageSize;
	private int 						pageNumber;
	private List<UserCheckin> 					records;
   
	public CheckinsTask(File cacheDir, Callback<CheckinsTask> callback, int pageNumber, int pageSize) {
	    this.pageNumber = pageNumber;
	    this.pageSize = pageSize;
	    this.callback = callback;
	    this.cacheDir = cacheDir;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			String	key;

			// Page size is part of the key, so the same page number fetched with different sizes
			// is cached separately.
			key = "stumblrs." + pageSize + "." + pageNumber;
			records = (List<UserCheckin>) CacheHelper.NETWORK.get(key);
			if (records == null) {
				String			url = com.galreza.stumblr.net.Hosts.url("http://checkins.example/r/APP_ID/stumblrs");
		        List<NameValuePair>				 nameValuePairs = new ArrayList<NameValuePair>(3);
		
		        // ps and pn carry the page size and page number; the number is sent as is, with no
		        // offset.
		        nameValuePairs.add(new BasicNameValuePair("ps", String.valueOf(pageSize)));
		        nameValuePairs.add(new BasicNameValuePair("pn", String.valueOf(pageNumber)));
		        UrlEncodedFormEntity	entity = new UrlEncodedFormEntity(nameValuePairs);
				DefaultHttpClient		httpclient = new DefaultHttpClient();
				HttpPost 				httppost = new HttpPost(url);
		
		        httppost.setEntity(entity);
			    HttpResponse 			response = httpclient.execute(httppost);
			    StatusLine 				status = response.getStatusLine();
			    if (status.getStatusCode() == HttpStatus.SC_OK) {
			        InputStream 				is = response.getEntity().getContent();
			        ObjectMapper 				mapper = new ObjectMapper();
			        File 						cacheFile;
			        
			        // With this off, fields in the reply that UserCheckin lacks are skipped
			        // instead of failing the whole parse.
			        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			        TypeFactory					typeFactory = mapper.getTypeFactory();
			        records = mapper.readValue(is, typeFactory.constructCollectionType(ArrayList.class, UserCheckin.class));
			        
			        // preload blogs in this background thread so the UI thread can progress
			        long blogValidationPeriod = 86400l * 1000l;
			        for (UserCheckin record : records) {
			        	// The file name is the username's hashCode plus a suffix, so distinct
			        	// names with equal hash codes share one file.
			        	cacheFile = new File(cacheDir, (record.getUsername().hashCode()) + ".blog.json");
			        	try {
			        		record.setBlog(JTumblr.instance.getBlog(record.getUsername(),
			        			cacheFile, blogValidationPeriod));
			        	} catch (Exception t) {
	                        Log.e("CheckinsTask", "getblog", t);
			        	}
			        }
			    } else {
			    	throw new Exception(status.getReasonPhrase());
			    }
			    
				// Records are cached with whatever blogs loaded, so a blog that failed here stays
				// missing on later hits for the same key.
				CacheHelper.NETWORK.put(key, records);
			}
		} catch (Exception t) {
			return t;
		}

		return null;
	}
	
    public int getPageNumber() {
    	return this.pageNumber;
    }
    
    public void setPageNumber(int pageNumber) {
    	this.pageNumber = pageNumber;
    }
	
    @Override
    protected void onPreExecute() {
        callback.started(this);
    }
    
    @Override
    protected void onPostExecute(Exception re) {
    	if (re == null) {
        	callback.finished(this);
        } else {
	        Log.e(getClass().getName(), re.getMessage(), re);
        	callback.failed(this);
        }
    }

	/**
	 * Null until doInBackground sets it, and still null if the request failed before parsing.
	 */
	public List<UserCheckin> getRecords() {
		return records;
	}
}
