/*
 * Fetches one page of the logged-in user's liked posts and saves each photo's original-size image
 * into a "Likes" folder under the session's external directory, skipping any photo whose file
 * already exists. sync holds a lock, raises the processing flag, counts new downloads in a fresh
 * SyncLogRecord and writes timestamps under tsKey into the shared preferences, while download
 * streams one photo's body to one file. A failed photo is logged and skipped, but any other
 * exception sets the log's status to 1 with a localized error message.
 */
package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the photos of the user's liked Tumblr posts
 *
 */
public class LikesDataClass extends DataClass<HistoryRecord> {

    /**
     * Records are HistoryRecord rows from this context's DAO; the two name strings are passed to
     * DataClass unchanged.
     */
    public LikesDataClass(Context context, SharedPreferences settings) {
        super("Likes", "likes", context, HistoryRecord.getDao(context), settings);
        debug = false;
        noDupes = true;
    }

    @Override
    public HistoryRecord newRecord() {
        return new HistoryRecord();
    }

    @Override
    public SyncLogRecord sync() {
        // Locking on name serializes syncs that share that same String object, and processing
        // stays true until the finally block clears it, even after an exception.
        synchronized (name) {
            processing = true;

            syncLog = new SyncLogRecord();
            syncLog.setCreated(System.currentTimeMillis());
            syncLog.setModified(System.currentTimeMillis());
            // modAfter starts at 0 and, after the loop, holds the timestamp of the last post
            // processed, converted from seconds to milliseconds, e.g. 1,700,000,000 becomes
            // 1,700,000,000,000.
            long modAfter = 0L;
            long lastSync = modAfter;

            SharedPreferences.Editor editor = settings.edit();
            try {
                editor.putLong(tsKey + ".start", lastSync);
                File dir = new File(Session.externalDir, "Likes");
                dir.mkdirs();

                // check with tumblr
                if (Session.loggedIn(context)) {
                    User u = Session.getUser(context);

                    // Only the posts returned by this one call are processed; no further pages are
                    // requested.
                    Post[] posts = JTumblr.instance.getLikes(u, 0, 20);
                    if (posts != null) {
                        for (Post post : posts) {
                            Photo[] photos = post.getPhotos();
                            if (photos != null) {
                                for (Photo photo : photos) {
                                    // The name is derived from the original-size URL, so a photo
                                    // already saved by an earlier sync maps to the same file and
                                    // the exists check skips it.
                                    File oFile = new File(dir, Strings.getFileName(photo.getOriginal_size().getUrl(), true, ".jpg"));
                                    if (!oFile.exists()) {
                                        try {
                                            download(photo, oFile);
                                            syncLog.inAdds++;
                                        } catch (Exception e1) {
                                            Log.e(getDisplayName(), "sync", e1);
                                            // a body cut off midway leaves no file, so the next sync fetches it again
                                            oFile.delete();
                                        }
                                    }
                                }
                            }

                            // set last time so we know when we've seen
                            modAfter = 1000L * post.getTimestamp();
                        }
                    }

                    // store last sync
                    editor.putLong(tsKey, modAfter);
                    // This commit persists tsKey and the ".start" value only when the user is
                    // logged in; otherwise only the finally block commits.
                    editor.commit();
                }

            } catch (Exception e) {
                Log.e(name, "sync err", e);
                syncLog.setStatus(1);
                syncLog.setDescription(context.getString(R.string.syncerror, e.getMessage()));
            } finally {
                processing = false;

                // Written in finally so the ".end" entry is stored whether the sync succeeded,
                // failed or skipped the logged-out case.
                editor.putLong(tsKey + ".end", lastSync);
                editor.commit();
            }
            return syncLog;
        }
    }

    /**
     * Sends a GET for the original-size URL with a new client and creates the file only on status
     * 200, so another status leaves no file and the next sync tries again; any exception reaches
     * sync, which deletes whatever was written.
     */
    private void download(Photo p, File file) throws IllegalStateException, IOException {
        boolean isDisconnected = false;
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet get = new HttpGet(p.getOriginal_size().getUrl());
            HttpResponse response = httpclient.execute(get);

            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                HttpEntity entity = response.getEntity();
                fos = new FileOutputStream(file);
                entity.writeTo(fos);

            }
        } finally {
            if (isDisconnected)
                conn.disconnect();
            if (fos != null) {
                fos.close();
            }
        }

    }
}
