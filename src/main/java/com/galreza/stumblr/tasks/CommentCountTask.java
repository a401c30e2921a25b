/*
 * Fetches the comment count for a blog from the remote service in the background, checking the
 * shared network cache first, and notifies a Listener when done. The listener is called in every
 * case, so on a failure or a non-200 reply it reads the default count of zero through getCount.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Listener;
import com.galreza.stumblr.net.Session;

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
import org.codehaus.jackson.map.ObjectMapper;

public class CommentCountTask extends AsyncTask<Void,Void,Void> {
	private String	blogName;
    private Listener<CommentCountTask,Integer>	listener;
    /**
     * Stays 0 unless a cached or fetched value is found; the local variable in doInBackground
     * shadows this field.
     */
    private int 				count = 0;
	
	public CommentCountTask(Listener<CommentCountTask,Integer> listener, String blogName) {
		this.blogName = blogName;
		this.listener = listener;
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		String			key = "commentcount." + blogName;
		// The cache lookup happens outside the try, so a failure here is not caught by the catch
		// below.
		Integer 		count = (Integer) CacheHelper.NETWORK.get(key);
	    
		try {
	    	if (count == null) {
		        String			url = com.galreza.stumblr.net.Hosts.url("http://checkins.example/r/APP_ID/tags-count");
		        List<NameValuePair>				 nameValuePairs = new ArrayList<NameValuePair>(3);
		
		        // oid is the blog name and oyc is fixed to "tag", the same pair CommentsTask
		        // sends.
		        nameValuePairs.add(new BasicNameValuePair("oid", blogName));
		        nameValuePairs.add(new BasicNameValuePair("oyc", "tag"));
		        UrlEncodedFormEntity	entity = new UrlEncodedFormEntity(nameValuePairs);
				DefaultHttpClient		httpclient = new DefaultHttpClient();
				HttpPost 				httppost = new HttpPost(url);
		
		        httppost.setEntity(entity);
			    HttpResponse 			response = httpclient.execute(httppost);
			    StatusLine 				status = response.getStatusLine();
			    // A non-200 reply throws nothing: count stays 0 and nothing is cached, so the next
			    // run asks again.
			    if (status.getStatusCode() == HttpStatus.SC_OK) {
					InputStream 				is = null;
					try {
		        		is = response.getEntity().getContent();
		        		ObjectMapper mapper = Session.getObjectMapper();
		        		// The reply body is read as a single JSON integer; it goes into the cache
		        		// first and then into the field.
		        		count = mapper.readValue(is, Integer.class);
		    			CacheHelper.NETWORK.put(key, count);
		    			this.count = count;
					} finally {
						if (is != null) {
							is.close();
						}
					}
			    }
		    } else {
		    	this.count = count;
		    }
		} catch (Exception e) {
	        // Errors are only logged; onPostExecute still runs and the listener sees the count as
	        // it stood.
	        Log.e(getClass().getName(), e.getMessage(), e);
		}
		return null;
	}
    
    @Override
    protected void onPostExecute(Void v) {
    	listener.completed(this);
    }
    
    public int getCount() {
    	return this.count;
    }

}
