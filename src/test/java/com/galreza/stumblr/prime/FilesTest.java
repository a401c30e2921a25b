/*
 * Exercises saving a photo from a blog's grid and the Transfers screen that lists saved files,
 * under Robolectric with external storage reported as mounted. openBlog opens a grid as a bookmark
 * row does, save long-presses a photo and runs the DownloadService intent by hand, and newest
 * finds the file written since just before that run under Session.externalDir. The tests check the
 * saved file, the notification count, grouping into per-blog folders, the Transfers order, refresh
 * and busy indicator, a cancelled Download, and a file type with no viewer.
 * DownloadService.ACTIVE_DOWNLOADS is static and is emptied after every test.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.astrientlabs.jtumblr.Blog;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.net.Download;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * Saving a photo through DownloadService and the Transfers screen (jobs J66, J67).
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest
{
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		StandIn.server();
		app = RuntimeEnvironment.getApplication();
		// Reported as mounted so saving has external storage to write to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown()
	{
		// The active-download list is static; an entry left in it would keep the busy indicator on
		// in a later test.
		DownloadService.ACTIVE_DOWNLOADS.clear();
	}

	/** A blog's photo grid, as a bookmark row opens it. */
	private ViewBlog openBlog(String name, String title)
	{
		// A plain activity to start from; the intent showBlog starts is taken off its shadow and
		// used to build ViewBlog.
		android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		Blog blog = new Blog();
		blog.setName(name);
		blog.setTitle(title);
		BasicActivity.showBlog(from, null, new MobileBlog(blog), false, false);
		ViewBlog activity = Robolectric.buildActivity(ViewBlog.class, shadowOf(from).getNextStartedActivity()).setup().get();
		StandIn.settle();
		return activity;
	}

	/** Long-presses a photo (signed out: save) and runs the service the app started. */
	private File save(ViewBlog blog, int position)
	{
		GridView grid = (GridView) blog.findViewById(R.id.gridview);
		assertTrue(grid.getAdapter().getCount() > position);
		AdapterView.OnItemLongClickListener listener = grid.getOnItemLongClickListener();
		// Only the position varies; the view is null and the id 0.
		listener.onItemLongClick(grid, null, position, 0);
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// One second of slack for file systems that keep modification times in whole seconds; any
		// file modified from then on counts as written by this save.
		long before = System.currentTimeMillis() - 1000;
		// handleIntent runs the service body on this thread, so the file is written when it
		// returns.
		Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
		return newest(Session.externalDir, before);
	}

	/**
	 * Walks dir and its subfolders and returns the most recently modified file at or after the
	 * time, or null if none qualifies or the directory cannot be listed; folders themselves never
	 * count.
	 */
	private static File newest(File dir, long after)
	{
		File found = null;
		File[] files = dir.listFiles();
		if ( files != null )
		{
			for ( File f : files )
			{
				if ( f.isDirectory() )
				{
					File inner = newest(f, after);
					// A subfolder's result already meets the time bound, so only its modification
					// time is compared.
					if ( inner != null && (found == null || inner.lastModified() > found.lastModified()) ) found = inner;
				}
				else if ( f.lastModified() >= after && (found == null || f.lastModified() > found.lastModified()) )
				{
					found = f;
				}
			}
		}
		return found;
	}

	@Test
	public void savingAPhotoWritesThePictureAndNotifies() throws Exception
	{
		ViewBlog blog = openBlog("erin", "Erin's easel");
		// downloadCount is a static counter that persists across tests, so only a rise of one is
		// checked.
		int count = Session.downloadCount;
		File file = save(blog, 0);
		assertNotNull(file);
		assertEquals(Session.externalDir, file.getParentFile());
		assertTrue(file.length() > 0);
		assertTrue(file.getName().endsWith(".jpg"));
		assertEquals(count + 1, Session.downloadCount);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification, whose number matches the running download count.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(Session.downloadCount, n.number);
		// The finished download is no longer in the active list.
		assertTrue(DownloadService.ACTIVE_DOWNLOADS.isEmpty());

		// grouped by blog: a folder named after the blog's title, a file of its own
		Session.getSettings(app).edit().putBoolean("downloads.group", true).commit();
		File grouped = save(blog, 1);
		assertEquals("Erin's easel", grouped.getParentFile().getName());
		assertTrue(!grouped.getName().equals(file.getName()));
	}

	@Test
	public void transfersListOpensRefreshesAndShowsDownloadsInProgress() throws Exception
	{
		ViewBlog blog = openBlog("erin", "Erin's easel");
		File first = save(blog, 0);
		// Over a second apart, so the two files differ in modification time even at whole-second
		// resolution and the newest-first order is fixed.
		Thread.sleep(1100);
		Session.getSettings(app).edit().putBoolean("downloads.group", true).commit();
		File second = save(blog, 1);

		shadowOf(blog).clickMenuItem(R.id.transfers);
		Intent intent = shadowOf(blog).getNextStartedActivity();
		assertEquals(Transfers.class.getName(), intent.getComponent().getClassName());
		Transfers transfers = Robolectric.buildActivity(Transfers.class, intent).setup().get();
		StandIn.settle();
		GridView grid = (GridView) transfers.findViewById(R.id.gridview);
		int count = grid.getAdapter().getCount();
		assertTrue(count >= 2);
		// newest first, one folder down included
		assertEquals(second, grid.getAdapter().getItem(0));
		assertEquals(first, grid.getAdapter().getItem(1));
		// The busy indicator may not exist yet; if it does, it is not showing while nothing
		// downloads.
		assertTrue(transfers.activityView == null || transfers.activityView.getVisibility() != View.VISIBLE);

		grid.performItemClick(null, 1, 0);
		Intent open = shadowOf(transfers).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(android.net.Uri.fromFile(first), open.getData());
		// Opening a file hands it to a viewer with a file: Uri and the image type.
		assertEquals("image/jpeg", open.getType());

		// refresh finds a new file and leaves out an empty one
		new File(Session.externalDir, "empty.jpg").createNewFile();
		FileOutputStream out = new FileOutputStream(new File(Session.externalDir, "new.png"));
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		assertTrue(shadowOf(transfers).clickMenuItem(R.id.refresh));
		StandIn.settle();
		assertEquals(count + 1, grid.getAdapter().getCount());
		assertEquals("new.png", ((File) grid.getAdapter().getItem(0)).getName());

		// a download that starts while the screen is open shows the busy indicator; when it ends,
		// the indicator goes and the list shows the new file
		DownloadService.ACTIVE_DOWNLOADS.add(new Download(app, null, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, transfers.activityView.getVisibility());
		out = new FileOutputStream(new File(Session.externalDir, "done.png"));
		out.write(new byte[] { 4, 5 });
		out.close();
		// Emptying the list ends the download as far as the screen can tell; after the next second
		// the indicator is gone and done.png is listed.
		DownloadService.ACTIVE_DOWNLOADS.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		StandIn.settle();
		assertEquals(View.GONE, transfers.activityView.getVisibility());
		assertEquals(count + 2, grid.getAdapter().getCount());
	}

	/** A download cancelled before its first chunk is written. */
	private static class CancelledDownload extends Download
	{
		CancelledDownload(Context context, MobilePhoto photo)
		{
			// Cancelled in the constructor, so the download is already cancelled before its first
			// chunk.
			super(context, null, photo);
			cancel();
		}

		/**
		 * Exposes doInBackground so it runs on this thread without executing the task.
		 */
		File run()
		{
			return doInBackground();
		}
	}

	@Test
	public void aCancelledDownloadSavesNoFile() throws Exception
	{
		com.astrientlabs.jtumblr.Photo photo = new com.astrientlabs.jtumblr.Photo();
		com.astrientlabs.jtumblr.Photo.AltSize size = new com.astrientlabs.jtumblr.Photo.AltSize();
		size.setUrl(StandInServer.image("cancelled.jpg"));
		photo.setOriginal_size(size);
		photo.setAlt_sizes(new com.astrientlabs.jtumblr.Photo.AltSize[] { size });
		// doInBackground returns null for the cancelled download, and no file exists under the
		// name Strings.getFileName derives from the photo URL.
		assertNull(new CancelledDownload(app, new MobilePhoto(photo)).run());
		assertFalse(new File(Session.externalDir, com.astrientlabs.android.util.Strings.getFileName(size.getUrl(), true, ".jpg")).exists());
	}

	@Test
	public void aFileWithoutAViewerLeavesTheListOpen() throws Exception
	{
		// The directory may not exist yet on a fresh run.
		Session.externalDir.mkdirs();
		File notes = new File(Session.externalDir, "notes.xyz");
		FileOutputStream out = new FileOutputStream(notes);
		out.write(new byte[] { 1 });
		out.close();
		Transfers transfers = Robolectric.buildActivity(Transfers.class).setup().get();
		StandIn.settle();
		// With activity checking on, starting an activity no app handles fails, as it does for a
		// .xyz file.
		shadowOf(app).checkActivities(true);
		GridView grid = (GridView) transfers.findViewById(R.id.gridview);
		assertEquals(notes, grid.getAdapter().getItem(0));
		grid.performItemClick(null, 0, 0);
		// The screen shows the error toast for that failure instead of leaving the list.
		assertEquals(app.getString(R.string.error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Removed so later Transfers tests do not list it.
		notes.delete();
	}
}
