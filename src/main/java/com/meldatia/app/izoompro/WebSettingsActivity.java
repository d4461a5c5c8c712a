/*
 * Shows the web settings screen from an XML preference resource, colours its bars, and names which
 * keys the base class keeps summarised. Two preferences get click handlers. One guides the user to
 * make this app the default browser. The route depends on whether it already is, the platform
 * version and what the current default is. The other opens a privacy dialog with this screen's
 * shared preferences.
 */
package com.meldatia.app.izoompro;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import app.ui.PrivacyDialog;

public class WebSettingsActivity extends BasePreferenceActivity {

	private void showMessage(final CharSequence message, final boolean  longMsg) {
    	// Show a simple Toast message
    	Toast.makeText(getApplicationContext(), message,
	           longMsg ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

	private void setAsDefaultBrowser() {
		try {
			PackageManager pm = getPackageManager();
			Intent browserIntent = new Intent(Intent.ACTION_MAIN);
			browserIntent.addCategory(Intent.CATEGORY_APP_BROWSER);
			// Resolving with MATCH_DEFAULT_ONLY yields the handler the system would launch for a
			// browser intent, and its package tells whether a default is set and which one.
			ResolveInfo defaultResolveInfo = pm.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
			String defaultPackage = defaultResolveInfo.activityInfo.packageName;
			if (TextUtils.equals(defaultPackage, getPackageName())) {
				// This app is already the default application
				new AlertDialog.Builder(context)
				.setTitle("Set as Default Browser")
				.setMessage("Great! " + getString(R.string.app_name) + " is already the default browser.")
				.setNegativeButton("CLOSE", null)
				.show();
			} else {
				// From Android N on, there is a default apps settings screen where the user picks
				// the browser directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// Android N
					startActivityForResult(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 100);
					showMessage("Please select " + getString(R.string.app_name) + " under Browsers", true);
				} else {
				  // A null package or the system package "android" is taken to mean no default is
				  // chosen, so the browser intent is launched for the user to pick this app with
				  // Always.
				  if (defaultPackage == null || defaultPackage.equals("android")) {
						startActivityForResult(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER), 101);
				  	showMessage("Select " + getString(R.string.app_name) + " and Always", true);
					} else {
						// When another app holds the default, its app details page opens so the
						// user can clear its defaults first, and the toast below names that app.
						startActivityForResult(
							new Intent()
							.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.setData(Uri.parse("package:" + defaultPackage))
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
						101);
						showMessage("Click CLEAR DEFAULTS (not Clear Data!) button of " + pm.getApplicationLabel(defaultResolveInfo.activityInfo.applicationInfo), true);
					}
				}
			}
		} catch (Exception e) {
			// Any exception in the steps above, such as a failed lookup or a missing settings
			// screen, ends in this short message instead of a crash.
			showMessage("Unable to open Settings page", false);
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.web_preferences);
        // ACTION BAR COLOR
        getActionBar().setBackgroundDrawable(new ColorDrawable(0xff5d9429));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setStatusBarColor(0xff2a6009);
        // Summary Updater Keys
        editTextKeys = new String[] { "HOME_PAGE" };
        listKeys = new String[] { "SEARCH_ENGINE", "ZOOM" };
        // Find Custom Preferences
        Preference pref;
        // Set As Default Web Browser
        pref = findPreference("SET_AS_DEFAULT");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	          @Override
	          public boolean onPreferenceClick(Preference preference) {
		            setAsDefaultBrowser();
		            // Returning false leaves the click unconsumed, so the preference's default
		            // click handling still runs.
		            return false;
	          }
        });
        // Privacy Details
        pref = findPreference("PRIVACY");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		          @Override
		          public boolean onPreferenceClick(Preference preference) {
			            // The dialog gets the preference's own shared preferences instead of
			            // loading a separate store.
			            PrivacyDialog.show(context, preference.getSharedPreferences());
			            return false;
		          }
        });
    }

}
