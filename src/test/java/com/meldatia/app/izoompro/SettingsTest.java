package com.meldatia.app.izoompro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }


    @Test
    public void menuSettingsOpensTheSettingsScreenWithSummaries() {
        Browser browser = Browser.start();
        ListView menu = browser.view(R.id.listPopupMenu);
        browser.activity.imgOverflowClicked(null);
        menu.performItemClick(null, 4, 0);
        ShadowActivity.IntentForResult request = shadowOf(browser.activity).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        WebSettingsActivity settings = Robolectric.buildActivity(WebSettingsActivity.class, request.intent).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (String key : new String[] { "HOME_PAGE", "SEARCH_ENGINE", "ZOOM", "SHOW_STATUS_BAR", "SET_AS_DEFAULT", "PRIVACY" })
            assertNotNull(key, screen.findPreference(key));
        assertEquals("Page loaded at start\n[ Not Set ]", screen.findPreference("HOME_PAGE").getSummary());
        assertEquals("Scale of the pages\n[ 100 percent ]", screen.findPreference("ZOOM").getSummary());
    }
}
