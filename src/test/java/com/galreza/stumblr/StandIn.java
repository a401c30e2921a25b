package com.galreza.stumblr;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.galreza.stumblr.net.Hosts;
import com.galreza.stumblr.net.Session;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandInServer;

/**
 * For the tests and the start: runs the stand-in server once and points the app at it, and lets
 * the app's background work finish (its AsyncTasks and image fetchers, then the main looper).
 */
public class StandIn
{
	private static StandInServer server;

	public static synchronized StandInServer server() throws IOException
	{
		// The server starts once per JVM, on any free port.
		if ( server == null ) server = StandInServer.start(0);
		// The property is set on every call, because another test class may have restored or
		// cleared it.
		System.setProperty(Hosts.PROPERTY, server.base());
		return server;
	}

	/** Runs the main looper until no background task is running or waiting, for up to 30 s. */
	public static void settle()
	{
		// Waiting is capped at 30 s, so work that never stops cannot hang the run.
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		// Five quiet checks in a row, about 200 ms, are needed. A result run on the looper may
		// start new work.
		while ( quiet < 5 && System.currentTimeMillis() < end )
		{
			// The looper runs first, so finished tasks deliver their results and can queue more
			// work.
			shadowOf(Looper.getMainLooper()).idle();
			if ( busy((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR) || busy(Session.thumbnailFetcher) || busy(Session.photoThumbnailFetcher) )
			{
				quiet = 0;
			}
			else
			{
				quiet++;
			}
			try
			{
				Thread.sleep(40);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait without the final idle.
				return;
			}
		}
		// This delivers the results of the last tasks that finished.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean busy(ThreadPoolExecutor executor)
	{
		// A task waiting in the queue counts as busy even when no thread is active.
		return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
	}
}
