/*
 * Loads the bookmark records for one guid, first from the NETWORK cache and otherwise by an HTTP
 * POST whose JSON reply is parsed into a list. Each record then becomes a MobileBlog, and the page
 * of blogs is passed to the ViewSeed activity. onPreExecute and onPostExecute switch the
 * activity's background indicator on and off around the work. onPostExecute also logs any returned
 * exception and picks the message to show.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.ViewSeed;
import com.galreza.stumblr.view.util.PageList;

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

public class ViewSeedTask extends AsyncTask<Void, Void, Exception> {

  private ViewSeed activity;
  private String guid;

  public ViewSeedTask(ViewSeed activity, String guid) {
    this.activity = activity;
    this.guid = guid;
  }

  protected Exception doInBackground(Void... params) {
    try {
      // Each guid has its own cache entry, so a second request for the same guid skips the
      // network.
      String key = "seeds." + guid;
      List<BookmarkRecord> bookmarkRecords = (List<BookmarkRecord>) CacheHelper.NETWORK
          .get(key);
      if (bookmarkRecords == null) {
        String url = com.galreza.stumblr.net.Hosts.url("http://seeds.example/r/YOUR_APP_ID//seed");

        List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
        pairs.add(new BasicNameValuePair("id", guid));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs);

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        httppost.setEntity(entity);

        // execute HTTP post request
        HttpResponse response = httpclient.execute(httppost);
        StatusLine statusLine = response.getStatusLine();
        // Any status other than 200 is a failure, shown as the error message.
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

          InputStream responseStream = response.getEntity().getContent();
          ObjectMapper mapper = new ObjectMapper();
          // Fields in the reply that BookmarkRecord does not declare are ignored instead of
          // failing the parse.
          mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
          TypeFactory tf = mapper.getTypeFactory();
          // The collection type is built explicitly because ArrayList.class alone would not tell
          // Jackson the element class.
          bookmarkRecords = mapper.readValue(responseStream,
              tf.constructCollectionType(ArrayList.class, BookmarkRecord.class));
        } else {
          throw new Exception(statusLine.getReasonPhrase());
        }
        // Only a parsed 200 reply reaches the cache, because a failed status throws first and the
        // next request tries the network again.
        CacheHelper.NETWORK.put(key, bookmarkRecords);
      }
      // A null list adds nothing and raises no error.
      if (bookmarkRecords != null) {
        PageList<MobileBlog> blogs = new PageList<MobileBlog>();
        Blog b;
        for (BookmarkRecord record : bookmarkRecords) {
          b = new Blog();
          b.setName(record.getName());
          // The record's name is passed as the fallback for a missing title.
          b.setTitle(Strings.ifNull(record.getTitle(), record.getName()));
          blogs.add(new MobileBlog(b));
        }
        // Runs on the background thread and passes the task itself along with the page of blogs.
        activity.addResults(this, blogs);
      }
      return null;
    } catch (Exception e) {
      return e;
    }
  }

  protected void onPreExecute() {
    activity.setBackgroundActivity(true);
  }

  protected void onPostExecute(Exception e) {
    // Cleared before the error check, so the indicator stops on success and on failure alike.
    activity.setBackgroundActivity(false);
    if (e != null) {
      Log.e(getClass().getName(), e.getMessage(), e);
      // Transport failures from the client and the response stream, and Jackson parse errors, are
      // IOExceptions and show the network message. A non-200 status arrives as a plain Exception
      // and shows the unknown-error message.
      if (e instanceof IOException)
        BasicActivity.showMessage(activity, R.string.error_network, new Object[0]);
      else
        BasicActivity.showMessage(activity, R.string.error_unknown, new Object[0]);
    }
  }

}
