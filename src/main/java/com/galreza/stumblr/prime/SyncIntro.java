/*
 * Links the device to a sync account. One button creates a new account and the other registers
 * with an existing one. RegisterTask runs the request off the UI thread, then opens Sync on
 * success or shows an error.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galroto.search.R;
import com.galreza.stumblr.mobile.sync.RegistrationHelper;

/**
 * Links this device to a cloud sync account, by creating the account or by registering the device
 * with an existing one, then opens Sync.
 */
public class SyncIntro extends BasicActivity implements View.OnClickListener {

	private TextView username;
	private TextView password;
	private TextView email;
	/**
	 * This is non-null only while a request runs, so extra taps during that time are ignored.
	 */
	private RegisterTask registerTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncintro);
		username = (TextView)findViewById(R.id.username);
		password = (TextView)findViewById(R.id.password);
		email = (TextView)findViewById(R.id.email);
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.createaccount).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(registerTask==null) {
			// The create flag comes from which button was tapped.
			registerTask = new RegisterTask(v.getId()==R.id.createaccount);
			registerTask.execute((Void)null);
		}
	}

	class RegisterTask extends AsyncTask<Void,Void,Boolean> {
		private boolean create;
		private RegistrationHelper helper = new RegistrationHelper(SyncIntro.this);
		/**
		 * These field initializers run when the task is built on the UI thread, so the typed texts
		 * are captured before the background work starts.
		 */
		private String user = username.getText().toString();
		private String pass = password.getText().toString();
		private String mail = email.getText().toString();

		RegisterTask(boolean create) {
			this.create = create;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// RegistrationHelper saves the device it gets back, which links this device.
				return create ? helper.create(user, pass, mail) : helper.register(user, pass);
			} catch(Exception x) {
				Log.e(getClass().getName(),"background",x);
				// An exception is treated the same as an unlinked result.
				return false;
			}
		}
		@Override
		protected void onPreExecute() {
			setBackgroundActivity(true);
		}
		@Override
		protected void onPostExecute(Boolean linked) {
			setBackgroundActivity(false);
			// Clearing the task lets the user try again after a failure.
			registerTask = null;
			if(linked) {
				startActivity(new Intent(SyncIntro.this, Sync.class));
				finish();
			} else if(helper.getMessage()!=null) {
				showErrorMessage(SyncIntro.this, helper.getMessage());
			} else {
				showErrorMessage(SyncIntro.this, R.string.error_network);
			}
		}
	}
}
