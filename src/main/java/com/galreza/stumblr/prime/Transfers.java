/*
 * Lists files under Session.externalDir, newest first, in a grid, and opens a tapped file in
 * another app with an ACTION_VIEW intent. RefreshTask clears the adapter, scans the directory in
 * the background, then adds the non-empty files on the main thread. The activity also runs itself
 * on its Handler every second, polling DownloadService.ACTIVE_DOWNLOADS to drive the busy
 * indicator and rescanning once that set becomes empty. The refresh menu item starts a rescan too.
 * A finished LoadImageJob's bitmap is posted through SetImage only while its ImageView's tag still
 * equals the job's URL.
 */
package com.galreza.stumblr.prime;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.galroto.search.R;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.SetImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Transfers extends BasicActivity implements com.galreza.stumblr.tasks.Callback<LoadImageJob>, Runnable, AdapterView.OnItemClickListener {

    private FilesGridAdapter filesAdapter;
    private GridView filesGrid;
    private Handler handler = new Handler();
    /**
     * Remembers that the previous poll saw active downloads; only its change from true to false
     * starts a rescan.
     */
    private boolean downloading = false;

    @Override public void onCreate(Bundle state) {
            super.onCreate(state);
            setContentView(R.layout.transfers);
            
            // The list starts empty and is filled by RefreshTask.
            filesAdapter = new FilesGridAdapter(this, this, R.layout.dashboardthumbnail, 256, 256, new ArrayList<File>());
            filesGrid = (GridView) findViewById(R.id.gridview);
            filesGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            filesGrid.setVerticalScrollBarEnabled(false);
            filesGrid.setAdapter(filesAdapter);
            filesGrid.setOnItemClickListener(this);
            
            ((TextView)findViewById(R.id.dir)).setText(Session.externalDir.getPath());

            // The first scan and the first poll start together; after this, run reschedules
            // itself.
            new RefreshTask().execute();
            handler.post(this);
    }
    
    /**
     * Also serves as the comparator for its own sort.
     */
    class RefreshTask extends AsyncTask<Void, Void, ArrayList<File>> implements Comparator<File> {

        @Override public int compare(File object1, File object2) {
            // Arguments are swapped so larger timestamps sort first: for a file modified at 1000
            // and one at 2000, Double.compare(2000, 1000) is 1, so the 2000 file comes first.
            return Double.compare(object2.lastModified(), object1.lastModified());
        }

        /**
         * Scans one level deep. Non-directory entries at the root are taken as they are, and each
         * root directory adds only its direct regular files, so deeper folders are never entered.
         * listFiles returns null on an I/O error, hence the null checks.
         */
        @Override protected ArrayList<File> doInBackground(Void... params) {
            ArrayList<File> files = new ArrayList<File>();
            
            if (Session.externalDir.exists()) {
            	File[] rootFiles = Session.externalDir.listFiles();
                if (rootFiles != null) {
                    for (File f : rootFiles) {
                        if (f.isDirectory()) {
                            File[] subFiles = f.listFiles();
                            if (subFiles != null) {
                                for (File sf : subFiles) {
                                    if (sf.isFile()) {
                                        files.add(sf);
                                    }
                                }
                            }
                        } else {
                            files.add(f);
                        }
                    }
                }
            }
            Collections.sort(files, this);
            return files;
        }

        /**
         * Zero-length files are skipped here rather than in the scan; they are filtered after
         * sorting, so the order still holds.
         */
        @Override protected void onPostExecute(ArrayList<File> result) {
            for (File f : result) {
                if (f.length() > 0)
                    filesAdapter.add(f);
            }
        }

        @Override protected void onPreExecute() {
            // Runs on the main thread before the scan, so a rescan rebuilds the list instead of
            // adding to it.
            filesAdapter.clear();
        }

    }
    
    @Override public void started(LoadImageJob item) {
        
    }

    @Override public void finished(LoadImageJob item) {
        // The ImageView may have been rebound to another file while the job ran. A tag mismatch
        // drops the bitmap, so a cell never shows another file's image.
        if (item.getUrl().equals(item.getImageView().getTag())) {
            handler.post(
                    new SetImage(null, null, item.getImageView(), item.getBitmap())
            );
        }
    }

    @Override public void failed(LoadImageJob job) {
    }

    /**
     * Shows the busy indicator while any download in the shared active set remains, and lists the
     * files again when the last one ends. Runs every second while the screen is open.
     */
    @Override public void run() {
        // Read every second from the shared download set; while it is non-empty the indicator
        // stays on.
        if (DownloadService.ACTIVE_DOWNLOADS.isEmpty()) {
            if (downloading) new RefreshTask().execute();
            downloading = false;
            this.setBackgroundActivity(false);
        } else {
            downloading = true;
            this.setBackgroundActivity(true);
        }
        // Keeps the one-second loop going until dead is set; after that no further poll is posted.
        if (!dead) handler.postDelayed(this, 1000);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file =  filesAdapter.getItem(position);
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);

        Uri data = Uri.fromFile(file);

        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        // The extension is taken from the lowercased URI because the lookup table is keyed by
        // lowercase extensions; a null type still starts the intent, without a type. Without a
        // viewer for it, the user is told and the list stays.
        String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(data.toString().toLowerCase()));
        intent.setDataAndType(data, mimeType);

        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showMessage(R.string.error);
        }

    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.transfers_menu, menu);
        return true;
    }

    /**
     * The refresh item rescans at once; other items go to the superclass and its result is
     * returned.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                new RefreshTask().execute();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
