/*
 * Shows an about list of version name and code, package name, a homepage row, memory figures from
 * the Runtime, and thread counts, including active jobs in Session's two thumbnail pools. Each row
 * keeps its label's string resource id as its tuple id, and onItemClick uses that id to find the
 * homepage row. The options menu starts an ExportTask in HTML, JSON or CSV form.
 */
package com.galreza.stumblr.prime;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.android.util.Tuple;
import com.astrientlabs.android.util.TupleAdapter;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.ExportTask;

public class About extends ListActivity implements AdapterView.OnItemClickListener {  
	private TupleAdapter<Integer, String, String> adapter;
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.about);
        getListView().setOnItemClickListener(this);
        // getPackageInfo can throw, and all rows are built inside this try, so a failure logs and
        // leaves the list with no adapter at all.
        try {
        	PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        	adapter = new TupleAdapter<Integer, String, String>(this, R.layout.tupleslist, R.id.first, R.id.second);
        	adapter.add(new Tuple<Integer, String, String>(R.string.versionname, getString(R.string.versionname), pi.versionName));
        	adapter.add(new Tuple<Integer, String, String>(R.string.versioncode, getString(R.string.versioncode), String.valueOf(pi.versionCode)));
        	adapter.add(new Tuple<Integer, String, String>(R.string.packagename, getString(R.string.packagename), pi.packageName));
        	adapter.add(new Tuple<Integer, String, String>(R.string.homepage, getString(R.string.homepage), "http://app-homepage.example"));
        	// Memory and thread figures are a snapshot taken when the screen is created and are
        	// not refreshed while it stays open.
        	adapter.add(new Tuple<Integer, String, String>(R.string.freememory, getString(R.string.freememory), Strings.getSizeString(Runtime.getRuntime().freeMemory())));
        	adapter.add(new Tuple<Integer, String, String>(R.string.maxmemory, getString(R.string.maxmemory), Strings.getSizeString(Runtime.getRuntime().maxMemory())));
        	adapter.add(new Tuple<Integer, String, String>(R.string.totalmemory, getString(R.string.totalmemory), Strings.getSizeString(Runtime.getRuntime().totalMemory())));
        	adapter.add(new Tuple<Integer, String, String>(R.string.activethreads, getString(R.string.activethreads), Session.numberFormat.format(Thread.activeCount())));
        	adapter.add(new Tuple<Integer, String, String>(R.string.thumbnailthreads, getString(R.string.thumbnailthreads), Session.numberFormat.format(Session.thumbnailFetcher.getActiveCount())));
        	adapter.add(new Tuple<Integer, String, String>(R.string.photothreads, getString(R.string.photothreads), Session.numberFormat.format(Session.photoThumbnailFetcher.getActiveCount())));
        	getListView().setAdapter(adapter);
        } catch (Exception e) {
        	Log.e("about", "init", e);
        }
    }

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		Tuple<Integer, String, String> tuple = this.adapter.getItem(position);
		// Only the homepage row reacts to a tap; every other row is display-only.
		if (tuple.getId()==R.string.homepage) {
			Uri uri = Uri.parse("http://app-homepage.example");
			Intent browse = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(browse);
		}
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about_menu, menu);
        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection; the second argument selects the export format
        switch (item.getItemId()) {
	        case R.id.exporthtml:
	        	// Starts the task with plain execute rather than Session.execute, so it uses
	        	// AsyncTask's default executor.
	        	new ExportTask(this, ExportTask.TYPE_HTML).execute();
	            break;
	        case R.id.exportjson:
	        	new ExportTask(this, ExportTask.TYPE_JSON).execute();
	            break;
	        case R.id.exportcsv:
	        	new ExportTask(this, ExportTask.TYPE_CSV).execute();
	            break;
	        default:   	
	        	return super.onOptionsItemSelected(item);
        }
        // Returning true marks the item as handled, so super is called only for ids outside the
        // three export entries.
        return true;
    }
}
