/*
 * Asks the comment server to delete one comment record. The whole record is serialized to JSON,
 * and both that JSON and the current user's name are encrypted with StringEncryptor under one key.
 * The two results are posted as form fields. On status 200 the record's status is set to 1,
 * otherwise to 2, and any failure is returned as a Throwable whose message onPostExecute shows. No
 * busy indicator is shown.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.util.StringEncryptor;
import com.astrientlabs.jtumblr.User;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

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

public class DeleteCommentTask extends AsyncTask<Void, Void, Throwable> {
        
    private Activity activity;
    private ObjectCommentRecord record;
    
    public DeleteCommentTask(Activity activity, ObjectCommentRecord record) {
        this.activity = activity;
        this.record = record;
    }
   
    @Override
    protected Throwable doInBackground(Void... arg0) {
    	try {    	
	    	User user = Session.getUser(activity);
	    	StringEncryptor se = new StringEncryptor();
	    	ObjectMapper mapper = Session.getObjectMapper();
	    	
	    	// The key is the hex text of String.hashCode of a constant, recomputed on each run.
	    	// Both encrypted fields below use this same key.
	    	String PASSWORD = Integer.toHexString("SECRET_PLACEHOLDER".hashCode());
	    	
	    	// The full record is serialized with the session's shared mapper, not just an
	    	// identifier.
	    	String object = mapper.writeValueAsString(record);
	    	
	    	// getBytes without an argument uses the platform's default charset.
	    	String objectString = se.encryptToString(PASSWORD, object.getBytes());
	    	String username = se.encryptToString(PASSWORD, user.getName().getBytes());
	    	
	        String url = com.galreza.stumblr.net.Hosts.url("http://comments.example/r/APP_KEY/tags-delete");

	        List <NameValuePair> params = new ArrayList <NameValuePair>(3);
	        params.add(new BasicNameValuePair("object", objectString));
	        params.add(new BasicNameValuePair("id", username));
	        
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
	        
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(url);
	        httppost.setEntity(entity);
	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        StatusLine status = response.getStatusLine();
	        if (status.getStatusCode() != HttpStatus.SC_OK) {
	        	// The status is set on the worker thread on the record object the caller still
	        	// holds, before the exception is thrown, so a failed delete stays marked 2 even
	        	// though onPostExecute only shows a message.
	        	record.setStatus(2);
            	// The log tag is built from the record's name and comment text.
            	Log.d(record.getName()+": "+record.getComment()+": delete failed ", response.getStatusLine().toString());

	        	throw new Exception(response.getStatusLine().getReasonPhrase());
	        } else {
	        	record.setStatus(1);
	        }
	    	  
	        return null;
	} catch (Throwable e) {
		return e;
	}
    }
    
    @Override
    protected void onPreExecute() {
    	
    }

    
    @Override
    protected void onPostExecute(final Throwable exception) {    	
    	if (exception != null) {
    		// Shows the raw exception message; for a non-200 response that is the HTTP reason
    		// phrase.
    		BasicActivity.showMessage(activity, exception.getMessage());
			Log.e("vote", "post", exception);
    	} 
    }
	
}
