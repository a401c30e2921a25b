/*
 * Publishes every bookmark row as a named seed. A tap on the publish button starts PublishTask
 * with the typed name and description. On a background thread the task reads the bookmarks through
 * a cursor and turns them into JSON. It posts them as a form, along with the linked device's id
 * and password. On the UI thread the result either closes the screen with a confirmation or shows
 * a network error.
 */
package com.galreza.stumblr.prime;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Hosts;
import com.galreza.stumblr.net.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Publishes the bookmarks of the linked account as a seed, under a name and description, so that
 * others find it in Seeds and import it from ViewSeed.
 */
public class Publish extends BasicActivity implements View.OnClickListener {

	private TextView name;
	private TextView description;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish);
		name = (TextView)findViewById(R.id.name);
		description = (TextView)findViewById(R.id.description);
		findViewById(R.id.publish).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The texts are read here on the UI thread, so the task works from copies of the strings
		// and never touches the views from its background thread.
		new PublishTask(name.getText().toString(), description.getText().toString()).execute((Void)null);
	}

	class PublishTask extends AsyncTask<Void,Void,Exception> {
		private String name;
		private String description;

		PublishTask(String name, String description) {
			this.name = name;
			this.description = description;
		}
		@Override
		protected Exception doInBackground(Void... params) {
			// The cursor is declared outside the try so that the finally block closes it on every
			// path, including when the HTTP call throws.
			Cursor c = null;
			try {
				DeviceRecord device = Session.getDevice(Publish.this);
				SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(Publish.this);
				List<BookmarkRecord> bookmarks = new ArrayList<BookmarkRecord>();
				c = dao.find("title");
				// Each row is loaded into a fresh BookmarkRecord. With no rows the list stays
				// empty and the data field is sent as an empty JSON array.
				while (c.moveToNext()) {
					BookmarkRecord b = new BookmarkRecord();
					b.load(c);
					bookmarks.add(b);
				}
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(5);
				// If no device is linked and getDevice returns null, the NullPointerException here
				// is caught below and reported like any other failure.
				nvps.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
				nvps.add(new BasicNameValuePair("dpk", device.getPassword()));
				nvps.add(new BasicNameValuePair("name", name));
				nvps.add(new BasicNameValuePair("description", description));
				nvps.add(new BasicNameValuePair("data", new ObjectMapper().writeValueAsString(bookmarks)));
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Hosts.url("http://seeds-api.example/r/YOUR_APP_ID//publish"));
				// The form is encoded as UTF-8 so that non-ASCII names and descriptions reach the
				// server intact.
				httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				// Only status 200 counts as success; any other code, even another 2xx, becomes an
				// exception carrying the status line.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return new IllegalStateException(response.getStatusLine().toString());
				}
			} catch(Exception x) {
				Log.e(getClass().getName(),"background",x);
				// The exception is returned, not thrown, so that onPostExecute on the UI thread
				// decides what the user sees.
				return x;
			} finally {
				if (c != null) c.close();
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			setBackgroundActivity(true);
		}
		@Override
		protected void onPostExecute(Exception result) {
			setBackgroundActivity(false);
			if(result==null) {
				showMessage(Publish.this, R.string.published);
				finish();
			} else {
				// Every failure shows the same network message, whatever its cause.
				showErrorMessage(Publish.this, R.string.error_network);
			}
		}
	}
}
