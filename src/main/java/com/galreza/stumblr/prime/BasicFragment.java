package com.galreza.stumblr.prime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.astrientlabs.android.cache.CacheHelper;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galroto.search.R;
import com.galreza.stumblr.util.Symbiot;

import java.io.File;

/**
 * Base fragment with an error dialog, toast helpers and a null-tolerant findViewById. It keeps two
 * lifecycle flags, dead and symbiot.alive, which are set in onCreate and cleared in onDestroy. It
 * also has a static helper that opens the UserStream screen for a user.
 */
public abstract class BasicFragment extends Fragment {
	protected File tempFile;
	public Symbiot symbiot = new Symbiot();
	
	public Dialog showErrorDialog(Context context, String title, String message) {
		Dialog dlg = new Dialog(context);
		dlg.setContentView(R.layout.error_dialog);
		dlg.setTitle(title);
		TextView errorText = (TextView) dlg.findViewById(R.id.errortext);
		errorText.setText(message);
		dlg.show();
		return dlg;
	}
	
	public void showMessage(int rsid, Object... formatArgs) {
		try {
			// getString fails once the fragment is detached; the catch then logs it and no message
			// is shown.
			showMessage(getString(rsid, formatArgs));
		} catch (Exception e) {
			Log.e("Basic", "showmessage", e);
		}
	}
	
	public void showMessage(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

	}
	
	public boolean dead = false;
	
	public View findViewById(int id) {
		View view = getView();
		// The root view is null before onCreateView and after the view is destroyed, so callers
		// must handle a null return.
		if (view==null) return null;
		return getView().findViewById(id);
	}

	public void setBackgroundActivity(boolean active) {
		View view = findViewById(R.id.activityIndicator);
		if (view!=null) {
			if (active) view.setVisibility(View.VISIBLE);
			else view.setVisibility(View.GONE);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		dead = false;
		symbiot.alive = true;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy so that anything holding this fragment or its symbiot can tell
		// it is gone.
		dead = true;
		symbiot.alive = false;
	}
	
	public static void showUserStream(Activity context, User old, User user, boolean inTransaction, boolean replace) {
		try {
			Bitmap thumbnail = user.getThumbnail();
			// Caches the already loaded avatar under its URL, so the next screen can show it
			// without fetching it again.
			if (thumbnail!=null) CacheHelper.THUMBNAILS.put(user.getUserpic_url(), thumbnail);
			Intent userIntent = new Intent(context, UserStream.class);
			// The user goes across as serialised text, not as an object, because Intent extras
			// need a serialisable form.
			userIntent.putExtra("user", Service500.instance.toString(user));
			context.startActivityForResult(userIntent, 0);
		} catch (Exception e) {
			Log.e(context.getClass().getName(), "showuser", e);
		}
	}
}
