/*
 * Posts a check-in or check-out for a user to the remote service in the background and reports the
 * outcome through a Callback. The user's name is encrypted with a key derived from a fixed string
 * and sent as the single form field "object". The user's checked-in flag is updated only on an
 * HTTP 200 reply.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.util.StringEncryptor;
import com.astrientlabs.jtumblr.User;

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

public class CheckinTask extends AsyncTask<Void,Void,Throwable> {
	private User	user;
	private Callback<CheckinTask>	callback;
	/**
	 * True selects the check-in endpoint and is the value stored on success; false selects
	 * check-out.
	 */
	private boolean					checkin;
   
	public CheckinTask(User user, boolean checkin, Callback<CheckinTask> callback) {
	    this.user = user;
	    this.callback = callback;
	    this.checkin = checkin;
	}

	@Override
	protected Throwable doInBackground(Void... params) {
	    try {
	        StringEncryptor		se = new StringEncryptor();
	        // The hex form of the string's hashCode is the key given to the encryptor; CommentTask
	        // derives its key the same way.
	        String				PASSWORD = Integer.toHexString("SECRET_PASSPHRASE".hashCode());
	        String				objectString;

	        // getBytes uses the platform default charset, so the encrypted bytes follow that
	        // encoding.
	        objectString = se.encryptToString(PASSWORD, user.getName().getBytes());

	        String			url = com.galreza.stumblr.net.Hosts.url("http://checkins.example/r/APP_ID/" + (checkin ? "stumblrs-checkin" : "stumblrs-checkout"));
	        List<NameValuePair>				 nameValuePairs = new ArrayList<NameValuePair>(3);

	        nameValuePairs.add(new BasicNameValuePair("object", objectString));
	        UrlEncodedFormEntity	entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			DefaultHttpClient		httpclient = new DefaultHttpClient();
			HttpPost 				httppost = new HttpPost(url);
	
	        httppost.setEntity(entity);
		    HttpResponse 			response = httpclient.execute(httppost);
		    StatusLine 				status = response.getStatusLine();
    		// Any status other than 200 becomes an exception carrying the reason phrase, so the
    		// callback sees a failure and the user's flag is left unchanged.
    		if (status.getStatusCode() == HttpStatus.SC_OK) {
		    	user.setCheckedin(checkin);
    		} else {
    			throw new Exception(response.getStatusLine().getReasonPhrase());
    		}
		} catch (Throwable t) {
			// Catching Throwable means errors as well as exceptions reach onPostExecute, which
			// routes them to callback.failed.
			return t;
		}
		
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		callback.started(this);
	}
	
    @Override
    protected void onPostExecute(Throwable t) {
		if (t == null) {
			callback.finished(this);
		} else {
	        Log.e(getClass().getName(), t.getMessage(), t);
			callback.failed(this);
		}
	}

}
