package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.Photo;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes the local picture for a remix and hands it to RemixTask, which opens the editor. A photo
 * is downloaded in full size into the cache directory; a camera picture is used as it is, with a
 * MobilePhoto made from its file: Uri, since RemixTask names its copies after the photo's URL.
 */
public class PrepareRemixTask extends AsyncTask<Void, Void, Void>
{
	private BasicActivity activity;
	private MobilePhoto mobilePhoto;
	private File file;
	private Dialog dialog;

	public PrepareRemixTask(BasicActivity activity, MobilePhoto mobilePhoto)
	{
		this.activity = activity;
		this.mobilePhoto = mobilePhoto;
	}

	/**
	 * A camera picture is already local. Its one size, used both as alt and as original, is the
	 * file's Uri.
	 */
	public PrepareRemixTask(BasicActivity activity, File file)
	{
		this.activity = activity;
		this.file = file;
		Photo.AltSize original = new Photo.AltSize();
		original.setUrl(Uri.fromFile(file).toString());
		Photo photo = new Photo();
		photo.setAlt_sizes(new Photo.AltSize[] { original });
		photo.setOriginal_size(original);
		this.mobilePhoto = new MobilePhoto(photo);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// A camera picture needs no download.
		if (file != null)
		{
			return null;
		}
		String url = mobilePhoto.getOriginalUrl();
		// Not the name RemixTask copies to, so its copy never writes over its own source.
		File download = new File(activity.getCacheDir(), "remix." + url.hashCode() + ".download");
		InputStream in = null;
		FileOutputStream out = null;
		try
		{
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			// Only a 200 reply is saved. Any other status is thrown and ends in the error message.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				throw new IOException(url + ": " + response.getStatusLine());
			}
			in = response.getEntity().getContent();
			out = new FileOutputStream(download);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			// file is set only after the whole body is written. On any failure it stays null, and
			// onPostExecute shows err_sharefile instead of starting RemixTask.
			file = download;
		}
		catch (Throwable e)
		{
			Log.e(getClass().getName(), e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (in != null) in.close();
				if (out != null) out.close();
			}
			catch (IOException e)
			{
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute()
	{
		dialog = BasicActivity.showProgressDialog(activity, "", activity.getString(R.string.pleasewait));
	}

	@Override
	protected void onPostExecute(Void result)
	{
		try
		{
			// Dismissing can throw once the window is gone. That is swallowed so the remix still
			// starts or the error still shows.
			if (dialog.isShowing()) dialog.dismiss();
		}
		catch (Exception e)
		{
		}
		if (file != null)
		{
			// This runs on the UI thread, where AsyncTask.execute must be called.
			new RemixTask(activity, mobilePhoto, file).execute();
		}
		else
		{
			BasicActivity.showErrorMessage(activity, R.string.err_sharefile);
		}
	}
}
