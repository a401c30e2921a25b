/*
 * Runs SyncService.sync off the UI thread for a Sync screen. A progress dialog is shown in
 * onPreExecute, and onPostExecute dismisses it and calls refresh on that screen. Sync errors are
 * only logged, so refresh runs whether or not the sync succeeded.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.galroto.search.R;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.Sync;

public class SyncTask extends AsyncTask<Void, Void, Void> {

    private Sync context;
    private Dialog dialog;

    public SyncTask(Sync context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            // Opens the private settings file by name directly and passes it to the sync call.
            SharedPreferences settings = context.getSharedPreferences(
                    "settings", Context.MODE_PRIVATE);
            SyncService s = new SyncService();
            s.sync(context, settings);
        } catch (Exception ex) {
            Log.e(getClass().getName(), "register", ex);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        dialog = BasicActivity.showProgressDialog(context, "",
                context.getString(R.string.syncing));
    }

    @Override
    protected void onPostExecute(Void updated) {
        // Any exception while dismissing the dialog or refreshing is swallowed without logging.
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            context.refresh();
        } catch (Exception fuggedaboutit) {

        }
    }

}
