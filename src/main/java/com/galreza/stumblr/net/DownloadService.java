/*
 * Runs photo downloads requested by intents one at a time on IntentService's worker thread, and
 * announces each finished file with a notification. The intent carries the photo, and optionally
 * its post, as JSON strings, plus a blog title. Each Download sits in the static ACTIVE_DOWNLOADS
 * list while it runs and is removed in finally. Once a file comes back, the download count, media
 * scan, analytics event and notification follow in that order.
 */
package com.galreza.stumblr.net;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.util.ArrayList;

public class DownloadService extends IntentService {

	public static final String TAG = "DownloadService";

	/**
	 * Holds downloads in progress; each is added before it runs and removed afterwards, even when
	 * it fails.
	 */
	public static final ArrayList<Download> ACTIVE_DOWNLOADS = new ArrayList<Download>();

	public DownloadService() {
		super(TAG);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Download d = null;
		try {
			String blogTitle = intent.getExtras().getString("blogtitle");
			String photoStr = intent.getExtras().getString("photo");
			MobilePhoto photo = new MobilePhoto(JTumblr.instance.parseString(photoStr, Photo.class));
			// A missing or unparsable post is logged and the download continues without it, so
			// Download cannot get a blog title from the post.
			try {
				photoStr = intent.getExtras().getString("post");
				if (photoStr != null) {
					photo.setPost(JTumblr.instance.parseString(photoStr, Post.class));
				}
			}
			catch (Throwable ex) {
				Log.e(TAG, "onHandleIntent", ex);
			}
			d = new Download(this, blogTitle, photo);
			ACTIVE_DOWNLOADS.add(d);
			File file = d.doInBackground();
			// file is null when external storage was not writable, and then there is no count,
			// scan, analytics event or notification.
			if (file != null) {
				Session.downloadCount++;
				AnalyticsUtils.getInstance(this).trackEvent("Photos",
						"Download", photo.getPostUrl(), 1L);
				CharSequence from = getString(R.string.notificationtitle2);
				String title = getString(R.string.notificationbody2, Session.downloadCount, Session.externalDir.getPath());
				String ticker = getString(R.string.notificationticker2, photo.getSafeName());

				// Both the new file and the downloads directory are scanned so media apps can list
				// the image.
				MediaScannerConnection.scanFile(getApplicationContext(), new String[] {file.getPath(), Session.externalDir.getPath()}, null, null);

				Intent notificationIntent = new Intent();
				notificationIntent.setAction(Intent.ACTION_VIEW);
				notificationIntent.setDataAndType(Uri.fromFile(file), "image/*");
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

				Notification notification = new Notification(R.drawable.ic_launcher,ticker, System.currentTimeMillis());
				notification.ledARGB = Color.GREEN;
				// The badge shows the running total, so the third download in a session shows 3.
				notification.number = Session.downloadCount;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(this, from, title, contentIntent);

				NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// A fixed id taken from TAG's hash makes each new notification replace the
				// previous one instead of stacking.
				mNotificationManager.notify(TAG.hashCode(), notification);
			}
		}
		catch (Throwable ex) {
			Log.e(TAG, "onHandleIntent", ex);
		}
		finally {
			if (d != null)
				ACTIVE_DOWNLOADS.remove(d);
		}
	}
}
