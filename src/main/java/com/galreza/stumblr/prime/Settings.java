/*
 * Shows numeric settings in EditTextPreferences while storing them as int or long. This lets
 * getInt and getLong readers elsewhere get typed values.
 */
package com.galreza.stumblr.prime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.galroto.search.R;
import com.galreza.stumblr.net.Session;

/**
 * The preferences the app reads, kept in the "settings" file. The numbers are read with getInt
 * and getLong, so they are not kept as the strings an EditTextPreference writes but stored here
 * with their own type.
 */
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * This array and INT_DEFAULTS are parallel: index i of one pairs with index i of the other, so
	 * both must change together.
	 */
	private static final String[] INTS = { "cache.limit", "history.maxrows", "lcache.quality", "quality", "today.maxblogs" };
	private static final int[] INT_DEFAULTS = { 5, 500, 80, 4, 12 };
	private static final String LONG = "dashboard.updatedelay";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(Session.SETTINGS_NAME);
		addPreferencesFromResource(R.xml.settings);
		SharedPreferences prefs = Session.getSettings(this);
		for (int i = 0; i < INTS.length; i++) {
			// A key never set shows its default here, for example "500" for history.maxrows.
			show(INTS[i], String.valueOf(prefs.getInt(INTS[i], INT_DEFAULTS[i])));
		}
		// The update delay is the only long value and defaults to 30000.
		show(LONG, String.valueOf(prefs.getLong(LONG, 30000)));
	}

	private void show(String key, String value) {
		EditTextPreference pref = (EditTextPreference)findPreference(key);
		pref.setText(value);
		pref.setSummary(value);
		pref.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			SharedPreferences.Editor edit = Session.getSettings(this).edit();
			if (LONG.equals(preference.getKey())) {
				edit.putLong(LONG, Long.parseLong(newValue.toString()));
			} else {
				edit.putInt(preference.getKey(), Integer.parseInt(newValue.toString()));
			}
			edit.commit();
			preference.setSummary(newValue.toString());
			return true;
		} catch (NumberFormatException e) {
			Log.e("settings", preference.getKey(), e);
			return false;
		}
	}
}
