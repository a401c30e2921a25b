/*
 * Reads every byte of the resource on a background thread and decodes them once as UTF-8;
 * onPostExecute then puts the text into the view on the UI thread. A failed read returns null,
 * which leaves the view as it was.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a raw text resource (the intro, what's new) in the background and shows it in a
 * TextView.
 */
public class ReadRaw extends AsyncTask<Void, Void, String>
{
	private Context context;
	private TextView textView;
	private int resourceId;

	public ReadRaw(Context context, TextView textView, int resourceId)
	{
		this.context = context;
		this.textView = textView;
		this.resourceId = resourceId;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		InputStream in = null;
		try
		{
			in = context.getResources().openRawResource(resourceId);
			// The bytes are gathered before decoding, so a multi-byte UTF-8 character split across
			// two 4096-byte reads is not broken.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "read " + resourceId, e);
			return null;
		}
		finally
		{
			// A failure while closing is ignored, so text already read is still returned.
			try
			{
				if (in != null) in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(String text)
	{
		if (text != null && textView != null)
		{
			textView.setText(text);
		}
	}
}
