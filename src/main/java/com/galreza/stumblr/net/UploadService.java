package com.galreza.stumblr.net;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.MetaResponse;
import com.astrientlabs.jtumblr.User;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts a local picture to the user's Tumblr blog: the picture goes to the app's upload host,
 * which answers with the URL it is served at, and that URL is posted as a photo, published or
 * queued, with the caption. Started by UploadFileTask with the picture's file: Uri as data and the
 * extras "caption" and "queue"; SyncService calls upload() on an instance of its own.
 */
public class UploadService extends IntentService
{
	private static final String TAG = "UploadService";

	public UploadService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			// The data must be a file: Uri. For any other scheme new File(URI) throws, and the
			// catch below only logs it.
			File file = new File(URI.create(intent.getData().toString()));
			String caption = Strings.ifNull(intent.getStringExtra("caption"), "");
			boolean queue = intent.getBooleanExtra("queue", false);
			boolean twitterOverride = Session.getSettings(this).getBoolean("post.twitteroverride", false);
			User user = Session.getUser(this);
			// Hosts.url sends the upload to another server when stumblr.server is set.
			String url = upload(Hosts.url("http://app-host.example/u"), user, file);
			MetaResponse response = JTumblr.instance.postPic(user, url, caption, twitterOverride, queue);
			Log.d(TAG, "posted " + url + ": " + response.getMeta().getStatus());
		}
		catch (Exception e)
		{
			// Any failure, whether in the upload or in the post, is logged only. Nothing is
			// retried.
			Log.e(TAG, "upload", e);
		}
	}

	/**
	 * Sends the picture as the body of a POST to the upload host and returns the URL the host
	 * serves it at (the reply's text). Uses no Context, since SyncService makes its own instance.
	 */
	public String upload(String uploadHost, User user, File file) throws Exception
	{
		// Name and owner are URL-encoded as query parameters. A null user or user name sends an
		// empty owner.
		String name = URLEncoder.encode(file.getName(), "UTF-8");
		String owner = URLEncoder.encode(user == null ? "" : Strings.ifNull(user.getName(), ""), "UTF-8");
		HttpPost post = new HttpPost(uploadHost + "?n=" + name + "&u=" + owner);
		post.setEntity(new FileEntity(file, contentType(file.getName())));
		HttpResponse response = new DefaultHttpClient().execute(post);
		// The reply is trimmed, so trailing newlines do not end up in the posted URL.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
		// A status other than 200 and an empty body both count as failure, so callers never
		// receive an empty URL.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || body.length() == 0)
		{
			throw new IOException("upload " + file.getName() + ": " + response.getStatusLine());
		}
		return body;
	}

	private static String contentType(String name)
	{
		String n = name.toLowerCase();
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".gif")) return "image/gif";
		if (n.endsWith(".bmp")) return "image/bmp";
		// Any other extension, including .jpg or none at all, is sent as JPEG.
		return "image/jpeg";
	}
}
