/*
 * Runs the app's startup work on a background thread and then either opens the main screen or
 * shows an error dialog. doInBackground calls migrateBookmarks, cleanCache and purgeHistory in
 * that order, then fills static fields on Session: version code, intro, Kindle, fullscreen,
 * camera, tablet, dashboard and a baseline byte count. It pads the run to at least two seconds. An
 * Exception that escapes its outer try is returned rather than thrown, and onPostExecute branches
 * on that value on the UI thread.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.astrientlabs.android.util.Strings;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.MainActivity;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

import org.joda.time.chrono.ISOChronology;

/**
 * The task's result is null on success or the Exception that stopped startup. As a
 * Comparator<File> it orders files by last-modified time, oldest first.
 */
public class StartupTask extends AsyncTask<Void, Void, Exception> implements
        Comparator<File> {

    /**
     * Serves as the Context for preferences, DAOs and resources on the worker thread, and as the
     * screen that is finished or shown the dialog afterwards.
     */
    private Activity activity;

    public StartupTask(Activity activity) {
        super();
        this.activity = activity;
    }

    /* (non-Javadoc)
    * @see android.os.AsyncTask#doInBackground(Params[])
    */
    @Override
    protected Exception doInBackground(Void... ignore) {
        // start and gate together make startup last at least 2000 ms; see the sleep further down.
        long start = System.currentTimeMillis();
        long gate = 2000;
        // The download counter is reset at every launch.
        Session.downloadCount = 0;
        Exception ex = null;
        try {
            // Called only for its effect; the returned instance is not kept.
            AnalyticsUtils.getInstance(activity);

            // cleanCache has no catch of its own, so an exception there ends startup with the
            // error dialog. The other two log most of their failures and let startup continue.
            migrateBookmarks();

            cleanCache();

            purgeHistory();

            SharedPreferences prefs = Session.getSettings(activity);

            if (Session.accountLinked(activity)) {
                BasicActivity.registerSync(activity.getApplicationContext());
            }

            // Called for its effect on Session; the returned user is not kept here.
            Session.getUser(activity);

            try {
                PackageInfo pi = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                Session.versionCode = pi.versionCode;

                // introshown holds a version code and defaults to 0. Any mismatch sets showIntro,
                // for example a stored 41 against an installed 42, or a first run with nothing
                // stored. This method never writes the key back.
                int lastCode = prefs.getInt("introshown", 0);
                if (lastCode != Session.versionCode) {
                    Session.showIntro = true;
                    Session.introTitle = activity.getString(
                            R.string.intro_title, Session.versionCode);
                }

                // Both tests must match: the manufacturer must contain Amazon and the model must
                // contain Kindle Fire. Otherwise the kindle flag is left as it was.
                if (Strings
                        .ifNull(android.os.Build.MANUFACTURER, "")
                        .indexOf("Amazon") != -1
                        && Strings.ifNull(android.os.Build.MODEL, "").indexOf(
                        "Kindle Fire") != -1) {
                    Session.kindle = true;
                }

                // Fullscreen defaults to true when the preference was never set.
                Session.fullscreen = prefs.getBoolean("stumblr.fullscreen",
                        true);
            } catch (Throwable ex0) {
                // A failure anywhere in this block is logged and startup goes on, leaving any
                // Session fields not yet set unchanged.
                Log.e("startup", "packageinfo", ex0);
            }

            try {
                // Called only for its effect. A Throwable from it or from the camera check is
                // logged, and hasCamera keeps its previous value.
                ISOChronology.getInstance();
                if (activity
                        .getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA))
                    Session.hasCamera = true;
            } catch (Throwable ex0) {
                Log.e("startup", "isochron", ex0);
            }

            try {
                Session.isTablet = isTablet();

                // Pads the total run to gate. If the work above took 700 ms the thread sleeps 1300
                // ms; at 2000 ms or more there is no sleep. An interruption just cuts the wait
                // short.
                if (System.currentTimeMillis() - start < gate) {
                    Thread.sleep(gate - (System.currentTimeMillis() - start));
                }

            } catch (InterruptedException iex) {
                // ignore
            }

            Session.showDashboard = prefs.getBoolean("today.dashboard", false);

            // Received bytes for this app's uid at launch are kept in Session as a baseline.
            int uid = android.os.Process.myUid();

            Session.bytesInStart = TrafficStats.getUidRxBytes(uid);

        } catch (Exception ex0) {
            // Returned rather than thrown so AsyncTask hands it to onPostExecute.
            ex = ex0;
        }

        return ex;

    }

    /* (non-Javadoc)
    * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
    */
    @Override
    protected void onPostExecute(Exception result) {
        // On success MainActivity is started and this activity is finished, so Back does not
        // return to it.
        if (result == null) {
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else {
            Log.e(getClass().getName(), "Init", result);
            String errMsg = activity.getString(R.string.error_startup);
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(activity.getString(R.string.error));
            adb.setMessage(errMsg);
            // The dialog's only button closes the activity; no retry is offered.
            adb.setPositiveButton(activity.getString(R.string.exit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }

                    });
            adb.show();
        }
    }

    /**
     * Copies bookmarks stored in the bookmarks SharedPreferences, with the name as key and the
     * title as value, into the database once, guarded by migratebookmarks (default true). A
     * default bookmark is saved first. Names already present are skipped. The flag is cleared only
     * after the loop finishes, so an exception logs and leaves the flag set, and the copy runs
     * again at the next launch.
     */
    private void migrateBookmarks() {
        try {
            SharedPreferences prefs = Session.getSettings(activity);
            if (prefs.getBoolean("migratebookmarks", true)) {
                SharedPreferences bm = Session.getBookmarks(activity);

                SimpleDAO<BookmarkRecord> dao = BookmarkRecord
                        .getDao(activity);
                BookmarkRecord defaultBookmark = new BookmarkRecord();
                defaultBookmark.setTitle("Stumblr Android");
                defaultBookmark.setName("appblog.example");
                dao.save(defaultBookmark);

                Map<String, ?> marks = bm.getAll();
                for (String s : marks.keySet()) {
                    // The name is wrapped in double quotes before being passed as the value to
                    // match in the name column.
                    BookmarkRecord br = dao.get("name", "\"" + s + "\"");
                    if (br == null) {
                        BookmarkRecord bmark = new BookmarkRecord();
                        bmark.setName(s);
                        // The title falls back to the name itself when no string is stored under
                        // that key.
                        bmark.setTitle(bm.getString(s, s));
                        dao.save(bmark);
                        Log.d("migrate", s + " added to db as  "
                                + bmark.getLuid());
                    }
                }
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("migratebookmarks", false);
                edit.commit();
            }
        } catch (Exception ex) {
            Log.e("migrate", "bookmarks", ex);
        }
    }

    /* (non-Javadoc)
    * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
    */
    public int compare(java.io.File object1, java.io.File object2) {
        // Negative when object1 is older, zero for equal times, positive when it is newer.
        return Double.compare(object1.lastModified(), object2.lastModified());
    }

    /**
     * Trims history to history.maxrows rows (default 500) by deleting the oldest. With 530 rows
     * and the default, the first 30 rows in ascending modified order are deleted. Rows without a
     * guid use the delete overload that takes true; the rest use the single-argument form.
     */
    private void purgeHistory() {
        Cursor c = null;
        // The DAO is fetched outside the try, so a failure here propagates to doInBackground and
        // triggers the error dialog.
        SimpleDAO<HistoryRecord> dao = HistoryRecord.getDao(activity);
        try {
            c = dao.find("modified asc");
            int maxRows = Session.getSettings(activity).getInt(
                    "history.maxrows", 500);
            int rows = c.getCount();
            if (rows > maxRows) {
                int numToRemove = rows - maxRows;
                HistoryRecord h = null;
                // Stops early if the cursor runs out before numToRemove rows have been read.
                for (int i = 0; i < numToRemove && c.moveToNext(); i++) {
                    h = new HistoryRecord();
                    h.load(c);
                    if (h.getGuid() == null) {
                        dao.delete(h.getLuid(), true);
                    } else {
                        dao.delete(h.getLuid());
                    }
                }
            }

        } catch (Exception ex0) {
            Log.e("startup", "cleanhist", ex0);
        } finally {
            // The cursor is closed on every path, including after a logged failure.
            if (c != null)
                c.close();
        }
    }

    /**
     * Deletes each entry directly inside filesDir/state and logs its name, its size and whether
     * delete returned true. The state directory itself is kept. File.delete fails on non-empty
     * subdirectories, so those remain.
     */
    private void cleanCache() {
        File f = new File(activity.getFilesDir(), "state");
        if (f.exists()) {
            File[] list = f.listFiles();
            for (File x : list) {
                Log.d(getClass().getName(), "Removed " + x.getName() + " "
                        + Strings.getSizeString(x.length()) + "  " + x.delete());
            }
        }
    }

    private boolean isTablet() {
        try {
            // Compute screen size
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // Width and height in pixels are divided by densityDpi using integer division, so each
            // side is truncated to whole inches before the square root. For example, 1200x1920 at
            // 240 dpi gives 5 and 8, a diagonal of about 9.43, which counts as a tablet. Any
            // exception yields false.
            int screenWidth = dm.widthPixels / dm.densityDpi;
            int screenHeight = dm.heightPixels / dm.densityDpi;
            double size = Math.sqrt(screenWidth * screenWidth + screenHeight
                    * screenHeight);
            // Tablet devices should have a screen size of at least 6.5 inches
            return size >= 6.5;
        } catch (Exception t) {
            Log.e("WALLPAPER", "istablet", t);
            return false;
        }
    }

}
