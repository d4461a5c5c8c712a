/*
 * Keeps preference summaries in a two-line form, a fixed description followed by the current value
 * in brackets. Subclasses fill editTextKeys and listKeys. onResume refreshes every listed key and
 * then registers for changes, onPause unregisters, and each change refreshes only the key that
 * changed. The window also stays awake while this screen is shown.
 */
package com.meldatia.app.izoompro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

public abstract class BasePreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	String[] editTextKeys = {};
	String[] listKeys = {};
	Context context = this;

	void updateListSummary(final String key) {
		final ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
		// Only the part before the first newline is kept, so each refresh replaces the bracketed
		// value instead of adding another one, e.g. "Zoom\n[ 100% ]" becomes "Zoom\n[ 150% ]".
		pref.setSummary(((String) pref.getSummary()).split("\n")[0] + "\n[ " + pref.getEntry() + " ]");
	}

	void updateEditTextSummary(final String key) {
		final Preference pref = getPreferenceScreen().findPreference(key);
		final String[] summary = ((String) pref.getSummary()).split("\n");
		if (pref instanceof EditTextPreference) {
			final String url = ((EditTextPreference) pref).getText().trim();
			// Text that is empty or only whitespace shows "[ Not Set ]" instead of empty brackets.
			pref.setSummary(!url.isEmpty() ? summary[0] + "\n[ "+url+" ]" : summary[0] + "\n[ Not Set ]");
		}
	}

	void refreshSummaries(final String key) {
		// A null key refreshes every listed key, while a key found in neither array refreshes
		// nothing.
		for (String curKey : editTextKeys) if(key == null || curKey.equals(key)) updateEditTextSummary(curKey);
		for (String curKey : listKeys) if(key == null || curKey.equals(key)) updateListSummary(curKey);
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

	@Override
  protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

	@Override
  protected void onResume() {
		super.onResume();
		refreshSummaries(null);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
		// Changes to keys that have no preference on this screen are dropped before any summary is
		// touched.
		if (getPreferenceScreen().findPreference(key) == null) return;
		refreshSummaries(key);
	}

}
