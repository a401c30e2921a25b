/*
 * Prepares a local photo for the FeatherActivity image editor and launches it for a result.
 * doInBackground copies the source file into the app cache dir, and onPostExecute starts the
 * editor on that copy. The editor is told to write JPEG at quality 100 into Session.uploadsDir,
 * limited to a fixed tool list. The progress dialog is shown in onPreExecute and dismissed before
 * the launch, and the request code depends on whether a session is logged in.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.util.FileUtil;
import com.astrientlabs.android.util.Strings;
import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.filters.FilterLoaderFactory.Filters;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;

public class RemixTask extends AsyncTask<Void, Void, Void> {
	private MobilePhoto mobilePhoto;
	private Dialog dialog;
	private BasicActivity activity;
	private File file;
	private File editFile;
	private File outFile;
	public RemixTask(BasicActivity activity, MobilePhoto mobilePhoto, File file) {
		this.file = file;
		this.activity = activity;
		this.mobilePhoto = mobilePhoto;
	}
	protected Void doInBackground(Void... params) {
		try {
			if(file.exists()) {
				Session.uploadsDir.mkdirs();
				// The edit copy and the output file are built from the same call with the same
				// arguments, so they share a name and differ only by directory.
				editFile = new File(activity.getCacheDir(), Strings.getFileName(mobilePhoto.getOriginalUrl(), ".jpg"));
				outFile = new File(Session.uploadsDir, Strings.getFileName(mobilePhoto.getOriginalUrl(), ".jpg"));
				// If the copy throws, editFile is already set, so onPostExecute also checks that
				// the copy exists before launching.
				FileUtil.copyFile(file, editFile, 4096, true);				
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
		// An exception while dismissing is swallowed so the editor launch below still runs.
		try {if(dialog.isShowing()) dialog.dismiss();} catch (Exception e) {}
		try {
			if(editFile!=null && editFile.exists()) {
				Intent newIntent = new Intent(activity, FeatherActivity.class);
		        newIntent.setData(Uri.fromFile(editFile));
		        newIntent.putExtra("API_KEY", "YOUR_API_KEY");
		        newIntent.putExtra("output", Uri.fromFile(outFile));
		        newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
		        newIntent.putExtra("output-quality", 100);
		        newIntent.putExtra("effect-enable-fast-preview", true);
		        newIntent.putExtra("effect-enable-external-pack", false);
		        newIntent.putExtra("stickers-enable-external-pack", false);
		        newIntent.putExtra("tools-list", new String[]{ 
		        		Filters.EFFECTS.name(), Filters.DRAWING.name(), Filters.TEXT.name(),Filters.MEME.name(), 
		        		Filters.ENHANCE.name(), Filters.COLOR_SPLASH.name(), Filters.TILT_SHIFT.name(), Filters.CROP.name(), 
		        		Filters.BRIGHTNESS.name(), Filters.CONTRAST.name(), Filters.SATURATION.name(), Filters.SHARPNESS.name(), 
		        		Filters.COLORTEMP.name(), Filters.RED_EYE.name(), Filters.WHITEN.name(), Filters.ADJUST.name(), 
		        		Filters.BORDERS.name(), Filters.BLEMISH.name() }); 
		        // request codes: update vs. upload of the edited image
		        if(Session.loggedIn(activity)) {
		        	// The chosen code is what the activity's result handler receives with the
		        	// edited image.
		        	activity.startActivityForResult(newIntent, BasicActivity.ACTION_REQUEST_PICK_FILE);
		        } else {
		        	activity.startActivityForResult(newIntent, BasicActivity.ACTION_REQUEST_REMIX_FILE);
		        }
			} else {
				// Reached when the source did not exist or the copy failed, since editFile is then
				// null or absent.
				BasicActivity.showErrorMessage(activity, R.string.err_sharefile);
			}
		} catch (Exception e) {}
	}
}
