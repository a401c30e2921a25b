/*
 * Logs in with the typed username and password, running the network login in a LoginTask off the
 * UI thread and saving the returned user to Session. Only one task runs at a time: the login
 * button starts one only when none is held or the held one was cancelled, and onPostExecute clears
 * the field. On success it calls showTumblr and finishes. An IllegalArgumentException shows
 * errxauthcreds, and any other failure shows errxauth.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

public class XauthLogin extends BasicActivity implements View.OnClickListener {

	private TextView username;
	private TextView password;
	private LoginTask loginTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xauth);
		username = (TextView)findViewById(R.id.username);
		password = (TextView)findViewById(R.id.password);
		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.createaccount).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.login) {
			if(loginTask==null||loginTask.isCancelled()) {
				loginTask = new LoginTask();
				loginTask.execute((Void)null);
			}
		} else if(v.getId()==R.id.createaccount) {
			Uri uri = Uri.parse("https://www.tumblr.com/register");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	/**
	 * Returns the caught exception instead of throwing it, so onPostExecute on the UI thread can
	 * choose the message; null means the login and save both succeeded.
	 */
	class LoginTask extends AsyncTask<Void,Void,Exception> {
		@Override
		protected Exception doInBackground(Void... params) {
			Exception error = null;
			try {
				String username = XauthLogin.this.username.getText().toString();
				String password = XauthLogin.this.password.getText().toString();
				User user = JTumblr.instance.login(username, password);
				Session.save(XauthLogin.this, user);
				AnalyticsUtils.getInstance(XauthLogin.this).trackEvent("Tumblr", "Login", user.getName(), 1);
			} catch(Exception x) {
				error = x;
				Log.e(getClass().getName(),"background",x);
			}
			return error;
		}
		@Override
		protected void onPreExecute() {
			XauthLogin.this.setBackgroundActivity(true);
		}
		@Override
		protected void onPostExecute(Exception result) {
			setBackgroundActivity(false);
			if(result==null) {
				showTumblr();
				finish();
			} else if(result instanceof IllegalArgumentException) {
				showErrorMessage(XauthLogin.this,R.string.errxauthcreds);
			} else {
				showErrorMessage(XauthLogin.this,R.string.errxauth);
			}
			// Cleared after every outcome so the next tap can start a new attempt.
			loginTask = null;
		}
	}
}
