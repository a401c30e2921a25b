/*
 * Writes the history and bookmarks data sets to timestamped files under
 * Downloads/ImageSearch/export, in HTML, JSON or CSV form, while a progress dialog is shown. Each
 * data set goes to its own file. If one set fails, the error is logged and an error message is
 * set, but the loop still tries the next set. The message field is the only result passed from the
 * worker thread to the UI thread, and onPostExecute shows it after closing the dialog.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.astrientlabs.android.util.Dates;
import com.astrientlabs.android.util.Strings;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.sync.BookmarksDataClass;
import com.galreza.stumblr.mobile.sync.DataClass;
import com.galreza.stumblr.mobile.sync.HistoryDataClass;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExportTask extends AsyncTask<Void, Void, Void> {

    /**
     * The chosen type value is passed unchanged to DataClass.writeTo and also selects the file
     * extension.
     */
    public static final int TYPE_HTML = 0;
    public static final int TYPE_JSON = 1;
    public static final int TYPE_CSV = 2;

	private Context context;
    private Dialog dialog;
    private String message = null;
    
    private int type = TYPE_HTML;
    
    public ExportTask(Context activity, int type) {
        this.context = activity;
        this.type = type;
    }
    
    @Override
    protected Void doInBackground(Void... arg0) {
    	try {
	    	SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	    	
	        File exportDir = new File(Environment.getExternalStoragePublicDirectory(
	                Environment.DIRECTORY_DOWNLOADS), "ImageSearch");
	        
	        File dir = new File(exportDir, "export");
	        
	        // The return value of mkdirs is not checked. If the directory is missing, opening the
	        // file below fails and is caught as an export error for that data set.
	        dir.mkdirs();
	        List<DataClass<?>> classes = new ArrayList<DataClass<?>>(3);
	        classes.add(new HistoryDataClass(context, settings));
	        classes.add(new BookmarksDataClass(context, settings));
	        
	        // 1 = JSON, 2 = CSV, anything else is HTML
	        String typeName = ".html";
	        // TYPE_HTML and any unrecognized value both keep the ".html" extension.
	        if (type == TYPE_JSON) typeName = ".json";
	        else if (type == TYPE_CSV) typeName = ".csv";
	        
	        for (DataClass<?> dataClass : classes) {
	        	FileOutputStream fos = null;
	        	try {
	            	// The name is the data set's name passed through Strings.safeName, then a dot,
	            	// then a timestamp in MMddyyyyHHmmss order (month, day, year, hour, minute,
	            	// second), then the extension.
	            	File sync = new File(dir, Strings.safeName(dataClass.getName())+"."+Dates.format(new Date(), "MMddyyyyHHmmss")+typeName);
	            	fos = new FileOutputStream(sync);
	        		dataClass.writeTo(fos, type);	        	
	        	} catch (Exception e) {
	                Log.e(this.getClass().getName(), "export", e);
	                // Once set, this message keeps the success text below from being used, so one
	                // failed data set makes the whole export report an error.
	                message = context.getString(R.string.error_unknown);
	        	} finally {
	        		try {
	        			// Failures while closing are swallowed so they cannot replace the outcome
	        			// of the write.
	        			if (fos != null) fos.close();
	        		} catch (Exception e) {}
	        	}
	        }

	        if (message == null) message = "Exported to "+dir.getPath();
    	} catch (Exception e) {
            Log.e(this.getClass().getName(), "export", e);
            // The outer catch handles failures before or outside the loop, such as resolving the
            // public Downloads directory.
            message = context.getString(R.string.error_unknown);
    	}
    	
    	return null;
    }
    
    @Override
    protected void onPreExecute() {
        dialog = BasicActivity.showProgressDialog(context, "", context.getString(R.string.pleasewait));
    }


    @Override
    protected void onPostExecute(Void result) {
    	try {
    		// The try guards against the dialog's window being gone by the time the task finishes;
    		// any exception here is ignored.
    		if (dialog.isShowing()) dialog.dismiss();
    		if (message != null) BasicActivity.showMessage(context, message);
    	} catch (Exception e) {}
    }

	
}
