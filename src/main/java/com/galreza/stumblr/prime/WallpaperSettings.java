/*
 * A wallpaper settings screen that keeps its values in the shared preferences file
 * "wallpapersettings" and builds its items from an XML resource. onCreate posts run to the
 * handler, and run then fills in the choices of the "source" list. The activity registers itself
 * for preference changes in onCreate and unregisters in onDestroy, and its change callback does
 * nothing.
 */
package com.galreza.stumblr.prime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.galroto.search.R;

public class WallpaperSettings extends PreferenceActivity implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener {

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The file name must be set before addPreferencesFromResource so that the preferences read
		// and write that file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("wallpapersettings");
		addPreferencesFromResource(R.xml.wallpapersettings);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		handler.post(this);
	}
	@Override
	public void run() {
		try {
			// If the "source" preference is missing or is not a ListPreference, the error is
			// logged and the list stays as the resource defined it.
			ListPreference listPref = (ListPreference)findPreference("source");
			// The readable labels are the entries shown and the lowercase keys the values stored.
			CharSequence[] labels = { "My Blog", 
			                          "Bookmarks",
			                          "Following",
			                          "Dashboard",
			                          "Likes" };
			CharSequence[] keys = { "myblog", 
			                         "bookmarks",
			                         "following",
			                         "dashboard",
			                         "likes" };
			listPref.setEntryValues(keys);
			listPref.setEntries(labels);
		} catch (Exception e) {
			Log.e("Prefs","load",e);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
	    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	    super.onDestroy();
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {}
}
