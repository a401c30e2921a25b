/*
 * Copies a file to a fixed share.jpg in Session.uploadsDir in the background, then opens a send
 * chooser for it as an image. Each run overwrites the same copy. When finish is set, the calling
 * activity is closed right after the chooser starts. If the copy is missing, an error message is
 * shown instead.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.util.FileUtil;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;

public class ShareTask extends AsyncTask<Void, Void, Void> {
	private Dialog dialog;
	private Activity activity;
	private File shareFile;
	private File file;
	private boolean finish;
	public ShareTask(Activity activity, File file) {
		this.file = file;
		this.activity = activity;
	}
	public boolean isFinish() {return finish;}
	/**
	 * Must be set before execute, because onPostExecute reads it.
	 */
	public void setFinish(boolean finish) {this.finish = finish;}
	protected Void doInBackground(Void... params) {
		try {
			if(file.exists()) {
				Session.uploadsDir.mkdirs();
				shareFile = new File(Session.uploadsDir, "share.jpg");
				// If the copy throws, shareFile is already set, so onPostExecute checks that the
				// copy exists.
				FileUtil.copyFile(file, shareFile, 4096, true);				
			}
		} catch (Throwable e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
		return null;
	}
	@Override
	protected void onPreExecute() {
		dialog = BasicActivity.showProgressDialog(activity, "", activity.getString(R.string.pleasewait));
	}
	@Override
	protected void onPostExecute(Void result) {
		// An exception while dismissing is swallowed so the chooser still opens.
		try {if(dialog.isShowing()) dialog.dismiss();} catch (Exception e) {}
		try {
			if(shareFile!=null && shareFile.exists()) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("image/*");
				sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
				activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.sendto)));
				// The activity is only finished when the share intent was started, not on the
				// error path.
				if(finish) activity.finish();
			} else {
				BasicActivity.showErrorMessage(activity, R.string.err_sharefile);
			}
		} catch (Exception e) {}
	}
}
