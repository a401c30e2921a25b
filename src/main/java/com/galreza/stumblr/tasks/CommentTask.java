/*
 * Submits one comment record to the remote service in the background and records the outcome in
 * the record's status. The record is serialized to JSON, encrypted with a key derived from a fixed
 * string's hashCode, and posted as the form field "object". Only failures reach the user, as a
 * message shown through BasicActivity.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.util.StringEncryptor;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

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

public class CommentTask extends AsyncTask<Void,Void,Throwable> {
    private ObjectCommentRecord		record;
    private Activity				activity;
    
	public CommentTask(Activity activity, ObjectCommentRecord record) {
	    this.activity = activity;
	    this.record = record;
	}

	@Override
	protected Throwable doInBackground(Void... params) {
	    try {
	        StringEncryptor		se = new StringEncryptor();
	        ObjectMapper		mapper = Session.getObjectMapper();
	        String				PASSWORD = Integer.toHexString("SECRET_PASSPHRASE".hashCode());
	        String				objectString;

	        // The record is serialized with the shared mapper, and the JSON text's bytes in the
	        // default charset are what get encrypted.
	        objectString = se.encryptToString(PASSWORD, mapper.writeValueAsString(record).getBytes());

	        String			url = com.galreza.stumblr.net.Hosts.url("http://checkins.example/r/APP_ID/tags-add");
	        List<NameValuePair>				 nameValuePairs = new ArrayList<NameValuePair>(3);

	        nameValuePairs.add(new BasicNameValuePair("object", objectString));
	        UrlEncodedFormEntity	entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			DefaultHttpClient		httpclient = new DefaultHttpClient();
			HttpPost 				httppost = new HttpPost(url);
	
	        httppost.setEntity(entity);
		    HttpResponse 			response = httpclient.execute(httppost);
		    StatusLine 				status = response.getStatusLine();
    		if (status.getStatusCode() == HttpStatus.SC_OK) {
				// Status 1 marks a successful add and 2 a rejected one; if the request itself
				// throws before a reply, the status stays as it was.
				record.setStatus(1);
    		} else {
				record.setStatus(2);
				Log.d(record.getName() + ": " + record.getComment() + ": add failed ",  response.getStatusLine().toString() );
    			throw new Exception(response.getStatusLine().getReasonPhrase());
    		}
		} catch (Throwable t) {
			return t;
		}
		
		return null;
	}
	
	/**
	 * Nothing to prepare; no busy indicator is shown for a comment submission.
	 */
	@Override
	protected void onPreExecute() {
	}
	
    @Override
    protected void onPostExecute(Throwable t) {
	    if (t != null) {
			// The text shown is the exception's own message, which for a non-200 reply is the
			// server's reason phrase.
			BasicActivity.showMessage(activity, t.getMessage());
	        Log.e("vote", "post", t);
        }
	}
}
