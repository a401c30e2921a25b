/*
 * Loads one page of comment records for a blog in the background and hands them to the owning
 * activity. doInBackground first looks for a cached list under a key built from the blog name and
 * page number. When there is none, it posts the blog name, a fixed "tag" value, the page number
 * and the page size as a form, and parses the JSON body into a list of ObjectCommentRecord.
 * Failures are returned rather than thrown, so onPostExecute on the UI thread either passes the
 * list to addResults or picks an error message. The activity's busy indicator is switched on
 * before the request and off after it.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Blog;
import com.galroto.search.R;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.Tumblr;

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
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class DashboardCommentsTask extends AsyncTask<Void, Void, Exception> {
        
    private Tumblr activity;
    private Blog blog;
    private int pageNumber;
    private int pageSize;
    
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute; AsyncTask runs
     * these in that order, so the read sees the write.
     */
    private ArrayList<ObjectCommentRecord> comments;
    
    public DashboardCommentsTask(Tumblr activity, Blog blog, int pageNumber, int pageSize) {
        this.blog = blog;
        this.activity = activity;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }
   
    @Override
    protected Exception doInBackground(Void... arg0) {
    	try {

        	// Example: blog "foo" and page 2 give the key "comments.foo.2". The cast assumes
        	// whatever is stored under this key is a list of records.
        	String key = "comments."+blog.getName()+"."+pageNumber;
			comments = (ArrayList<ObjectCommentRecord>)CacheHelper.NETWORK.get(key);
			
			if (comments == null) {   
				ObjectMapper mapper = Session.getObjectMapper();

				        String url = com.galreza.stumblr.net.Hosts.url("http://comments.example/r/APP_KEY/tags-list");

				        List <NameValuePair> params = new ArrayList <NameValuePair>(3);
				        params.add(new BasicNameValuePair("oid", blog.getName()));
				        params.add(new BasicNameValuePair("oyc", "tag"));
				        // Page number and size are sent as decimal text exactly as given; unlike
				        // DashboardTask, no offset is computed from them.
				        params.add(new BasicNameValuePair("pn", String.valueOf(pageNumber)));
				        params.add(new BasicNameValuePair("ps", String.valueOf(pageSize)));
				        
				        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
				        
				        HttpClient httpclient = new DefaultHttpClient();
				        HttpPost httppost = new HttpPost(url);
				        httppost.setEntity(entity);
				        // Execute HTTP Post Request
				        HttpResponse response = httpclient.execute(httppost);
				        StatusLine status = response.getStatusLine();
				        // Only status 200 is parsed. Any other status becomes a plain Exception
				        // carrying the reason phrase, which onPostExecute reports as an unknown
				        // error rather than a network error.
				        if (status.getStatusCode() == HttpStatus.SC_OK) {
				        
				        	InputStream is = null;
				        	try {
				        		is = response.getEntity().getContent();
				                
				        		TypeFactory typeFactory = mapper.getTypeFactory();
				
				        		// constructCollectionType is needed because a class literal cannot
				        		// carry the element type, so Jackson would otherwise not build
				        		// ObjectCommentRecord elements.
				        		comments = mapper.readValue(is, 
				                			       typeFactory.constructCollectionType(
				                			            ArrayList.class,
				                			              ObjectCommentRecord.class));
				        	} finally {
				        		// Closing in finally releases the response stream even when
				        		// parsing throws.
				        		if (is != null) is.close();
				        	}
				        } else {
				        	throw new Exception(status.getReasonPhrase());
				        }
			
			}
				    	        	
		    return null;
	} catch (Exception e) {
		// The exception becomes the task result instead of escaping the worker thread, so
		// onPostExecute can report it.
		return e;
	}
    }
	
	public int getPageNumber() {
		return pageNumber;
	}
	
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}


    @Override
    protected void onPreExecute() {
    	activity.setBackgroundActivity(true);
    }

    
    @Override
    protected void onPostExecute(Exception exception) {
    	activity.setBackgroundActivity(false);
    	if (exception == null) {
    		// Passing the task itself lets the activity read which page these results belong to
    		// through getPageNumber.
    		activity.addResults(this, comments);
    	} else {
            Log.e(this.getClass().getName(), exception.getMessage(), exception);
            // IOException covers failures while executing the request or reading the body; a
            // non-200 status arrives as a plain Exception and gets the generic message.
            if (exception instanceof IOException) {
            	activity.showMessage(R.string.error_network);
            } else {
                activity.showMessage(R.string.error_unknown);
            }       		
    	}		
    }

	
}
