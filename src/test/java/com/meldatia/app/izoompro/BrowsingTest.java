package com.meldatia.app.izoompro;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    int tabsIcon(Browser browser) {
        return shadowOf(((ImageView) browser.view(R.id.imgTabs)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartShowsTermsThenOneBlankTab() {
        Browser browser = new Browser(Browser.launcher());
        AlertDialog terms = Browser.dialog();
        assertEquals("Privacy Terms", shadowOf(terms).getTitle());
        assertFalse(shadowOf(terms).isCancelable());
        browser.click(terms, BUTTON_POSITIVE);

        assertTrue(prefs.getBoolean("PRIVACY_ACCEPTED", false));
        assertEquals(1, browser.tabs().getChildCount());
        assertEquals("about:blank", browser.webView().getUrl());
        assertEquals("Enter url or search term", browser.title().getText().toString());
        assertEquals(R.drawable.ic_tabs_1, tabsIcon(browser));
    }

    @Test
    public void startLoadsHomePageAndTermsExitEndsTheApp() {
        prefs.edit().putString("HOME_PAGE", "http://home.test/").commit();
        final Browser browser = new Browser(Browser.launcher());
        assertEquals("http://home.test/", browser.webView().getUrl());
        assertEquals(0, Browser.exitStatus(new Runnable() {
            @Override
            public void run() {
                browser.click(Browser.dialog(), BUTTON_NEGATIVE);
            }
        }));
        assertFalse(prefs.getBoolean("PRIVACY_ACCEPTED", false));
    }
}
