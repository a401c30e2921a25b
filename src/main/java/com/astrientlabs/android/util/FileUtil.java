package com.astrientlabs.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public final class FileUtil
{
	private FileUtil()
	{
	}

	/**
	 * Copies src to dst through a buffer of bufferSize bytes. An existing dst is left alone unless
	 * overwrite is set.
	 */
	public static void copyFile(File src, File dst, long bufferSize, boolean overwrite) throws IOException
	{
		// Returns without a sign when dst exists and overwrite is off.
		if (dst.exists() && !overwrite) return;
		InputStream in = new FileInputStream(src);
		try
		{
			OutputStream out = new FileOutputStream(dst);
			try
			{
				// A bufferSize below 1 becomes 1, because a zero-length buffer would make read
				// return 0 forever.
				byte[] buffer = new byte[(int) Math.max(1, bufferSize)];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
				}
			}
			finally
			{
				// The nested finally blocks close each stream even when the copy throws.
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
