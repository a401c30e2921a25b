/*
 * Saves a batch of blogs to mass.json in the app cache directory on a background thread behind a
 * progress dialog, then opens the Mass screen, passing namespace along as an extra.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.galroto.search.R;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.Mass;

import java.io.File;

public class MassTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * Values for namespace, passed through unchanged in the intent.
	 */
	public static final int FOLLOW_ALL = 0;
	public static final int QUEUE_ALL = 1;

	private Dialog dialog;
	private Context context;
	private Blog[] blogs;
	private int namespace;

	public MassTask(Context context, int namespace, Blog[] blogs)
	{
		this.blogs = blogs;
		this.context = context;
		this.namespace = namespace;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			File file = new File(context.getCacheDir(), "mass.json");
			JTumblr.instance.toFile(file, blogs);
		}
		catch (Throwable e)
		{
			// A failed write is only logged; the Mass screen still opens afterwards and reads
			// whatever the file holds.
			Log.e(getClass().getName(), e.getMessage(), e);
		}
		return null;
	}

	protected void onPreExecute()
	{
		dialog = BasicActivity.showProgressDialog(context, "", context.getString(R.string.pleasewait));
	}

	@Override
	protected void onPostExecute(Void result)
	{
		try
		{
			// Errors while dismissing are swallowed so that the next screen is still started.
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		try
		{
			Intent intent = new Intent(context, Mass.class);
			intent.putExtra("namespace", namespace);
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			BasicActivity.showErrorMessage(context, R.string.error);
		}
	}
}
