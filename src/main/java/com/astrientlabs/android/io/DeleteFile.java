package com.astrientlabs.android.io;

import java.io.File;

import android.util.Log;

/**
 * Deletes one file when run, e.g. on a background executor.
 */
public class DeleteFile implements Runnable
{
	private File file;

	public DeleteFile(File file)
	{
		this.file = file;
	}

	public void run()
	{
		// A null or missing file counts as done; only a failed delete is logged.
		if (file != null && file.exists() && !file.delete())
		{
			Log.w(getClass().getName(), "could not delete " + file);
		}
	}
}
