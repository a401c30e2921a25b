/*
 * Robolectric tests that drive the settings screen, About and the wallpaper settings the way a
 * user does, then check what ends up in shared preferences, in started intents and in exported
 * files. Each test starts with StandIn.server() and keeps the application so it can read
 * preferences and resources. The tap helper finds a preference row by key or title, clicks it and
 * drains the main looper, so any dialog or started activity exists before the next assertion.
 * openSettings reaches Settings through MainActivity's options menu, so Settings is built from
 * exactly the Intent that menu starts.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.ExportTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings, About and the wallpaper settings (jobs J11-J13), as the options menu and the settings
 * screen reach them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		StandIn.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** Taps the row of the preference with this key or title, as the user does. */
	private static void tap(PreferenceActivity activity, String keyOrTitle)
	{
		ListView list = activity.getListView();
		// Rows are checked in adapter order and the first preference whose key or title matches is
		// clicked.
		for ( int i = 0; i < list.getAdapter().getCount(); i++ )
		{
			Preference p = (Preference) list.getAdapter().getItem(i);
			if ( keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle())) )
			{
				list.performItemClick(null, i, 0);
				// Draining the main looper runs the work the click posted, such as showing the
				// edit dialog or starting an activity, before the caller looks at ShadowDialog or
				// the started activities.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		// An unknown key or title fails with its name, rather than passing because nothing was
		// clicked.
		throw new AssertionError("no preference " + keyOrTitle);
	}

	private static Settings openSettings()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Background work started by MainActivity finishes here, before the menu is used.
		StandIn.settle();
		shadowOf(main).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	@Test
	public void settingsStoreWhatTheAppReadsWithItsType() throws Exception
	{
		Settings settings = openSettings();
		// a switch: stored as a boolean in the "settings" file
		assertTrue(!Session.getSettings(app).getBoolean("today.dashboard", false));
		// The switch starts off, as the line above checks, so one tap turns it on.
		tap(settings, "today.dashboard");
		assertTrue(Session.getSettings(app).getBoolean("today.dashboard", false));
		// the Today grid's bookmarks and the 500px friends strip are switched on here; the other
		// two switches those read start on
		for ( String key : new String[] { "today.listbookmarks", "showrelated" } )
		{
			tap(settings, key);
			assertTrue(Session.getSettings(app).getBoolean(key, false));
		}
		assertTrue(((CheckBoxPreference) settings.findPreference("today.listfollowing")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("today.showfriends")).isChecked());

		// a number: shown with its default, stored as an int that getInt reads
		EditTextPreference rows = (EditTextPreference) settings.findPreference("history.maxrows");
		// Before anything is stored, the field already shows the default.
		assertEquals("500", rows.getText());
		tap(settings, "history.maxrows");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The text goes into the preference's own EditText before the positive button, as typing
		// in the dialog would.
		rows.getEditText().setText("120");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Reading with getInt proves the value was stored as an int. SharedPreferences throws
		// ClassCastException when getInt meets a stored String.
		assertEquals(120, Session.getSettings(app).getInt("history.maxrows", 0));
		assertEquals("120", String.valueOf(rows.getSummary()));
		// a long likewise, and a number that is not one is refused
		EditTextPreference delay = (EditTextPreference) settings.findPreference("dashboard.updatedelay");
		// The listener is called directly. It returns true and writes the value itself, so getLong
		// reads 60000 without the dialog.
		assertTrue(delay.getOnPreferenceChangeListener().onPreferenceChange(delay, "60000"));
		assertEquals(60000L, Session.getSettings(app).getLong("dashboard.updatedelay", 0));
		// "many" is not a number, so the listener returns false, and the next line checks that the
		// stored 120 is unchanged.
		assertTrue(!rows.getOnPreferenceChangeListener().onPreferenceChange(rows, "many"));
		assertEquals(120, Session.getSettings(app).getInt("history.maxrows", 0));

		// a fresh screen shows what was stored
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals("120", ((EditTextPreference) settings.findPreference("history.maxrows")).getText());

		// About and the wallpaper settings are reached from here
		tap(settings, "About");
		assertEquals(About.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		tap(settings, "Wallpaper");
		assertEquals(WallpaperSettings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionOpensHomepageAndExports() throws Exception
	{
		BookmarkRecord bookmark = new BookmarkRecord();
		bookmark.setName("kittens");
		bookmark.setTitle("Kitten Daily");
		BookmarkRecord.getDao(app).save(bookmark);
		BookmarkRecord maps = new BookmarkRecord();
		maps.setName("maps");
		// The comma, the line break and the quotes in this title feed the CSV quoting check below.
		maps.setTitle("Maps, old\nand new \"rare\"");
		BookmarkRecord.getDao(app).save(maps);
		HistoryRecord.track(app, "dave", "Dave's old maps");

		About about = Robolectric.buildActivity(About.class).setup().get();
		ListView list = about.getListView();
		// Row 0's third field holds the package's versionName.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, third(list, 0));
		int homepage = -1;
		for ( int i = 0; i < list.getAdapter().getCount(); i++ )
		{
			// The homepage row is found by its value, not by a fixed position.
			if ( "http://app-homepage.example".equals(third(list, i)) ) homepage = i;
		}
		assertTrue(homepage != -1);
		list.performItemClick(null, 0, 0);
		// Tapping the version row starts no activity.
		assertEquals(null, shadowOf(about).getNextStartedActivity());
		list.performItemClick(null, homepage, 0);
		Intent browse = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://app-homepage.example", browse.getDataString());

		// All exports are written to Downloads/ImageSearch/export on external storage.
		File dir = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ImageSearch"), "export");
		int[] items = { R.id.exporthtml, R.id.exportjson, R.id.exportcsv };
		String[] endings = { ".html", ".json", ".csv" };
		// items[i] and endings[i] form a pair. Each export is expected to write both a Bookmarks
		// file and a History file with that ending.
		for ( int i = 0; i < items.length; i++ )
		{
			assertTrue(shadowOf(about).clickMenuItem(items[i]));
			StandIn.settle();
			String bookmarks = read(dir, "Bookmarks", endings[i]);
			String history = read(dir, "History", endings[i]);
			assertTrue(bookmarks, bookmarks.contains("kittens") && bookmarks.contains("Kitten Daily"));
			assertTrue(history, history.contains("dave"));
		}
		assertTrue(read(dir, "Bookmarks", ".html").contains("<td class=\"name\">"));
		// The JSON export is an array whose element 0 is the first bookmark saved, kittens.
		assertEquals("kittens", Session.getObjectMapper().readTree(read(dir, "Bookmarks", ".json")).get(0).get("name").getTextValue());
		// a CSV value with a comma, a line break or quotes is quoted, its quotes doubled
		String csv = read(dir, "Bookmarks", ".csv");
		// For example, the maps title becomes "Maps, old\nand new ""rare""" after its separating
		// comma.
		assertTrue(csv, csv.contains(",\"Maps, old\nand new \"\"rare\"\"\""));

		// the task's type constants name the same formats
		for ( File f : dir.listFiles() ) f.delete();
		// Running the task directly with TYPE_CSV has to give the same result as the menu item.
		new ExportTask(about, ExportTask.TYPE_CSV).execute();
		StandIn.settle();
		assertTrue(read(dir, "Bookmarks", ".csv").contains("kittens"));
		// where nothing can be written (a file stands where the folder goes), the export says so
		for ( File f : dir.listFiles() ) f.delete();
		// A plain file now takes the folder's name, so the export cannot create its folder or
		// files there. Both calls must succeed for this setup to hold.
		assertTrue(dir.delete() && dir.createNewFile());
		assertTrue(shadowOf(about).clickMenuItem(R.id.exporthtml));
		StandIn.settle();
		// The file is removed before the assertion, so a failed check still leaves the path free.
		assertTrue(dir.delete());
		assertEquals(app.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
	}

	private static Object third(ListView list, int i)
	{
		// The About adapter's items are Tuples, and their third field is the value that is shown.
		return ((com.astrientlabs.android.util.Tuple<?, ?, ?>) list.getAdapter().getItem(i)).third;
	}

	private static String read(File dir, String name, String ending) throws Exception
	{
		// listFiles returns null when the folder is missing or is not a directory, and
		// assertNotNull turns that into a test failure.
		File[] files = dir.listFiles();
		assertNotNull(files);
		for ( File f : files )
		{
			// Matching the name plus "." keeps "History" from matching other prefixes, and the
			// ending chooses the format. The first match is returned.
			if ( f.getName().startsWith(name + ".") && f.getName().endsWith(ending) ) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}
		throw new AssertionError("no " + name + "*" + ending + " in " + java.util.Arrays.toString(files));
	}

	@Test
	public void wallpaperSettingsChooseTheSource() throws Exception
	{
		WallpaperSettings wallpaper = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		// The main looper is drained so that anything WallpaperSettings posted while starting has
		// run.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListPreference source = (ListPreference) wallpaper.findPreference("source");
		assertEquals("My Blog", String.valueOf(source.getEntries()[0]));
		assertEquals("myblog", String.valueOf(source.getEntryValues()[0]));
		tap(wallpaper, "source");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 3 in the dialog's list shows "Dashboard", and the next line clicks that same
		// position.
		assertEquals("Dashboard", String.valueOf(dialog.getListView().getAdapter().getItem(3)));
		dialog.getListView().performItemClick(null, 3, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The choice is stored in the separate "wallpapersettings" preferences file, not in the
		// settings file the other tests read.
		assertEquals("dashboard", app.getSharedPreferences("wallpapersettings", 0).getString("source", null));
		assertEquals("Dashboard", String.valueOf(source.getEntry()));
	}
}
