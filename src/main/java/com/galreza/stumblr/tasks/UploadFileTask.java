/*
 * Shows a toast naming the URI, then on a background thread builds an intent for UploadService
 * carrying the caption, the queue flag and a file URI, and starts the service. Any exception is
 * returned so that onPostExecute can report it on the UI thread.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.astrientlabs.android.util.FileUtil;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.UploadService;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.net.URI;

/**
 * Copies a picked file into the uploads directory when needed, then hands it to UploadService.
 * A failure is logged and shown as the error message.
 */
public class UploadFileTask extends AsyncTask<Void, Void, Exception> {
  private Uri uri;
  private String caption;
  private Context context;
  private boolean queue;

  public UploadFileTask(Context context, Uri uri, String caption,
      boolean queue) {
    this.uri = uri;
    this.caption = caption;
    this.context = context;
    this.queue = queue;
  }

  protected Exception doInBackground(Void... params) {
    try {
      Session.uploadsDir.mkdirs();
      Intent intent = new Intent(context, UploadService.class);
      intent.putExtra("caption", caption);
      intent.putExtra("queue", queue);
      // File(URI) accepts only an absolute file: URI, so a content: URI makes it throw and the
      // task ends in the error path.
      File file = new File(URI.create(uri.toString()));
      // A file that already sits directly in the uploads directory is sent in place, with no copy.
      if (file.getParentFile().equals(Session.uploadsDir)) {
        intent.setData(Uri.fromFile(file));
      } else {
        // Otherwise the copy keeps the source's file name, so in both branches the service is
        // given a file inside the uploads directory.
        File targetFile = new File(Session.uploadsDir, file.getName());
        FileUtil.copyFile(file, targetFile, 4096L, true);
        intent.setData(Uri.fromFile(targetFile));
      }
      context.startService(intent);
    } catch (Exception e) {
      Log.e(getClass().getName(), e.getMessage(), e);
      return e;
    }
    return null;
  }

  protected void onPostExecute(Exception e) {
    if (e != null) {
      // Every failure shows the same generic message, and the details go only to the log.
      BasicActivity.showMessage(context, R.string.error_unknown);
    }
  }

  protected void onPreExecute() {
    Toast.makeText(context,
        context.getString(R.string.posting, uri.toString()),
        Toast.LENGTH_SHORT).show();
  }

}
