package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Aviary SDK's photo editor FeatherActivity, a plain stand-in photo editor: it
 * makes no edits, writes the picture it was given (the Intent's data Uri) to the "output" Uri
 * extra and returns RESULT_OK with the output Uri as the result's data. The other extras (API
 * key, format, quality, tools) are ignored.
 */
public class FeatherActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Uri input = getIntent().getData();
		Uri output = (Uri) getIntent().getParcelableExtra("output");
		try
		{
			copy(input, output);
			setResult(RESULT_OK, new Intent().setData(output));
		}
		catch (Exception e)
		{
			Log.e("FeatherActivity", "copy " + input + " to " + output, e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private void copy(Uri input, Uri output) throws IOException
	{
		InputStream in = "file".equals(input.getScheme()) ? new FileInputStream(input.getPath()) : getContentResolver().openInputStream(input);
		try
		{
			OutputStream out;
			if ("file".equals(output.getScheme()))
			{
				new File(output.getPath()).getParentFile().mkdirs();
				out = new FileOutputStream(output.getPath());
			}
			else
			{
				out = getContentResolver().openOutputStream(output);
			}
			try
			{
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
