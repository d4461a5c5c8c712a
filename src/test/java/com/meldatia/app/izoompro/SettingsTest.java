/*
 * Robolectric tests that drive the browser through its settings screen and check each setting's
 * effect once control returns to the browser. The helpers open settings from menu entry 4 by
 * catching the activity started for result with request code 100 and building that activity from
 * its intent. They then simulate the return by delivering a cancelled result. Tests write
 * preferences straight into the shared preferences and commit them before returning, so the values
 * are stored when the browser handles the result. Timed behaviour is checked by advancing the main
 * looper's clock.
 */
package com.meldatia.app.izoompro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.util.ListScrollUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The preferences instance from the Browser helper; edits use commit(), which writes
     * synchronously, so values are in place before back() runs.
     */
    SharedPreferences prefs = Browser.prefs();

    /** Menu Settings, then the screen that it asked for (request 100). */
    static WebSettingsActivity openSettings(Browser browser) {
        // Menu entry 4 must start an activity for result with request code 100, or the assertion
        // below fails.
        browser.menu(4);
        ShadowActivity.IntentForResult request = shadowOf(browser.activity).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        // setup() takes the activity through create, start and resume, so its preference screen is
        // built before any lookup.
        return Robolectric.buildActivity(WebSettingsActivity.class, request.intent).setup().get();
    }

    /** Back in the browser from the settings screen. */
    static void back(Browser browser) {
        // The result is RESULT_CANCELED with no data, yet tests expect changed settings to apply
        // afterwards, so the browser reacts to the return itself rather than to returned extras.
        shadowOf(browser.activity).receiveResult(new Intent(browser.activity, WebSettingsActivity.class), Activity.RESULT_CANCELED, null);
    }

    static void click(WebSettingsActivity settings, String key) {
        // Passing the screen makes the click take the same path as a user tap on that preference.
        settings.getPreferenceScreen().findPreference(key).performClick(settings.getPreferenceScreen());
    }

    static boolean hasFlag(Activity activity, int flag) {
        // Masks the window's layout flags; the result is true when the given bit is set.
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    static void idleFor(int seconds) {
        // Moves the main looper's clock forward, running any delayed tasks that fall due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A scroll of the page in steps, each dispatched as a frame does, then the time to settle. */
    static int scroll(Browser browser, int by) {
        // The page scrolls in three equal steps of by / 3 (integer division): 600 gives three
        // steps of 200 and -300 gives three of -100.
        for (int step = 0; step < 3; step++) {
            browser.webView().scrollBy(0, by / 3);
            // Fires the tree observer's scroll-changed listeners after each step, as a drawn frame
            // would.
            ReflectionHelpers.callInstanceMethod(browser.webView().getViewTreeObserver(), "dispatchOnScrollChanged");
        }
        idleFor(1);
        // Toolbar top margin after settling: -48 when hidden, 0 when shown.
        return ((RelativeLayout.LayoutParams) browser.view(R.id.layoutToolbar).getLayoutParams()).topMargin;
    }

    @Test
    public void menuSettingsShowsEveryPreferenceWithValuesInSummaries() {
        WebSettingsActivity settings = openSettings(Browser.start());
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Counts only the screen's direct children, which must be 13.
        assertEquals(13, screen.getPreferenceCount());
        assertNotNull(screen.findPreference("IS_PRIVATE_MODE"));
        // A summary is the fixed description, a newline, then the value in brackets, with "Not
        // Set" for an empty value.
        assertEquals("Page loaded at start\n[ Not Set ]", screen.findPreference("HOME_PAGE").getSummary());
        assertEquals("Scale of the pages\n[ 100 percent ]", screen.findPreference("ZOOM").getSummary());
        assertTrue(hasFlag(settings, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void summariesFollowChangesAndHomePageLoadsAtNextStart() {
        PreferenceScreen screen = openSettings(Browser.start()).getPreferenceScreen();
        ListPreference zoom = (ListPreference) screen.findPreference("ZOOM");
        // Two changes in a row check that the summary shows the latest value, not the first.
        zoom.setValue("150");
        zoom.setValue("200");
        assertEquals("Scale of the pages\n[ 200 percent ]", zoom.getSummary());
        EditTextPreference home = (EditTextPreference) screen.findPreference("HOME_PAGE");
        // Whitespace-only text counts as unset.
        home.setText("   ");
        assertEquals("Page loaded at start\n[ Not Set ]", home.getSummary());
        home.setText("http://home.test/");
        assertEquals("Page loaded at start\n[ http://home.test/ ]", home.getSummary());
        // A fresh launch from the launcher intent loads the saved home page.
        assertEquals("http://home.test/", new Browser(Browser.launcher()).webView().getUrl());
    }

    @Test
    public void zoomTextZoomControlsAndStatusBarApplyBackInTheBrowser() {
        Browser browser = Browser.start();
        openSettings(browser);
        prefs.edit().putString("ZOOM", "200").putBoolean("EXTRA_ZOOM_TEXT", false)
                .putBoolean("SHOW_ZOOM_CONTROLS", true).putBoolean("SHOW_STATUS_BAR", true).commit();
        back(browser);
        WebView webView = browser.webView();
        // Zoom "200" becomes a view scale of 2.0.
        assertEquals(2f, webView.getScaleX(), 0);
        // With EXTRA_ZOOM_TEXT off, text zoom stays at 100.
        assertEquals(100, webView.getSettings().getTextZoom());
        assertTrue(webView.getSettings().getDisplayZoomControls());
        // Showing the status bar means FLAG_FULLSCREEN is clear.
        assertFalse(hasFlag(browser.activity, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        // (1 - 1/2) * 320 / 2 beside, and (1 - 1/2) * (470 - 48) / 2 above and below
        assertEquals(80, browser.tabs().getPaddingLeft());
        // (1 - 1/2) * 422 / 2 is 105.5, kept as 105.
        assertEquals(105, browser.tabs().getPaddingTop());
    }

    @Test
    public void addressBarHidesOnScrollDownOfATallPageAndShowsOnScrollUp() {
        Browser browser = Browser.start();
        // The engine reports a content height of 5000, so the page is far taller than the screen.
        browser.engineAnswers("getContentHeight", 5000);
        // Scrolling down 600 moves the toolbar fully off by its height of 48; scrolling up 300
        // brings it back to 0.
        assertEquals(-48, scroll(browser, 600));
        assertEquals(0, scroll(browser, -300));
        openSettings(browser);
        prefs.edit().putBoolean("AUTO_HIDE_ADDRESS_BAR", false).commit();
        back(browser);
        // With AUTO_HIDE_ADDRESS_BAR off, the same downward scroll leaves the toolbar in place.
        assertEquals(0, scroll(browser, 600));
    }

    @Test
    public void volumeKeysScrollAnEighthOfTheScreenWhenSet() {
        Browser browser = Browser.start();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        browser.activity.dispatchKeyEvent(down);
        // Without WEB_VOLUME_KEY_NAV, volume down does not scroll.
        assertEquals(0, browser.webView().getScrollY());
        prefs.edit().putBoolean("WEB_VOLUME_KEY_NAV", true).commit();
        assertTrue(browser.activity.dispatchKeyEvent(down));
        // Both the down and up events must be consumed, so the system volume does not change.
        assertTrue(browser.activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
        // One press scrolls an eighth of the 470-pixel screen: 470 / 8 = 58.
        assertEquals(470 / 8, browser.webView().getScrollY());
        browser.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Volume up scrolls back by the same amount, returning to the top.
        assertEquals(0, browser.webView().getScrollY());
    }

    @Test
    public void blockedJavaScriptPopupsAreCancelled() {
        Browser browser = Browser.start();
        WebView webView = browser.webView();
        JsResult alert = new JsResult(null);
        // False leaves the alert to the WebView's default handling.
        assertFalse(browser.chrome().onJsAlert(webView, "http://a.test/", "hi", alert));
        prefs.edit().putBoolean("BLOCK_JS_POPUPS", true).commit();
        JsResult confirm = new JsResult(null);
        JsPromptResult prompt = new JsPromptResult(null);
        // True marks the popup handled, and each result is cancelled, so the page gets no dialog
        // and no answer.
        assertTrue(browser.chrome().onJsAlert(webView, "http://a.test/", "hi", alert));
        assertTrue(browser.chrome().onJsConfirm(webView, "http://a.test/", "ok?", confirm));
        assertTrue(browser.chrome().onJsPrompt(webView, "http://a.test/", "name?", "", prompt));
        assertTrue(shadowOf(alert).wasCancelled() && shadowOf(confirm).wasCancelled() && shadowOf(prompt).wasCancelled());
    }

    @Test
    public void privateModeRestartsIntoBrowsingThatKeepsNothing() {
        Browser browser = Browser.start();
        openSettings(browser);
        prefs.edit().putBoolean("IS_PRIVATE_MODE", true).commit();
        back(browser);
        // Turning private mode on finishes the browser and starts MainActivity again.
        assertTrue(browser.activity.isFinishing());
        Intent restart = shadowOf(browser.activity).getNextStartedActivity();
        assertEquals(new ComponentName(browser.activity, MainActivity.class), restart.getComponent());

        browser = new Browser(restart);
        assertEquals("Private Browsing Mode is ON", Browser.toast());
        // Private mode blocks screenshots and darkens the status bar and toolbar.
        assertTrue(hasFlag(browser.activity, WindowManager.LayoutParams.FLAG_SECURE));
        assertEquals(Color.BLACK, browser.activity.getWindow().getStatusBarColor());
        assertEquals(Color.DKGRAY, ((ColorDrawable) browser.view(R.id.layoutToolbar).getBackground()).getColor());
        assertFalse(CookieManager.getInstance().acceptCookie());
        browser.type("http://secret.test/");
        browser.pageLoads();
        assertEquals(R.drawable.ic_incognito, browser.icon(R.id.imgIcon));
        // Nothing from the visit is written under the history or suggestion keys.
        assertFalse(prefs.contains("HISTORY") || prefs.contains("SUGGESTIONS"));

        openSettings(browser);
        prefs.edit().putBoolean("IS_PRIVATE_MODE", false).commit();
        back(browser);
        // Turning private mode off restarts again, and the new start accepts cookies once more.
        new Browser(shadowOf(browser.activity).getNextStartedActivity());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void setAsDefaultSaysSoOrOpensTheDefaultAppsScreen() {
        WebSettingsActivity settings = openSettings(Browser.start());
        click(settings, "SET_AS_DEFAULT");
        // With no other browser installed, the click only shows a message.
        assertEquals("Great! Web Browser is already the default browser.", shadowOf(Browser.dialog()).getMessage());

        ComponentName other = new ComponentName("other.browser", "other.browser.Main");
        IntentFilter browsers = new IntentFilter(Intent.ACTION_MAIN);
        browsers.addCategory(Intent.CATEGORY_APP_BROWSER);
        browsers.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers another browser activity for MAIN with the app-browser and default categories
        // at priority 100.
        browsers.setPriority(100);
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(other, browsers);
        click(settings, "SET_AS_DEFAULT");
        // Once another browser exists, the click opens the system default-apps screen and explains
        // what to pick.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        assertEquals("Please select Web Browser under Browsers", Browser.toast());
    }

    @Test
    public void acceptedTermsShowOnlyFromSettingsWithClose() {
        Browser browser = Browser.start();
        AlertDialog first = Browser.dialog();
        new Browser(Browser.launcher());
        // A second launch shows no new dialog, so the latest dialog is still the one from the
        // first start.
        assertSame(first, Browser.dialog());

        click(openSettings(browser), "PRIVACY");
        AlertDialog terms = Browser.dialog();
        assertEquals("Privacy Terms", shadowOf(terms).getTitle());
        assertEquals("CLOSE", terms.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(terms).isCancelable());
        // The terms dialog shows the bundled privacy page in a WebView, can be cancelled, and
        // closes with its negative button.
        assertEquals("file:///android_asset/privacy.html", ((WebView) shadowOf(terms).getView()).getUrl());
    }

    @Test
    public void screenStaysOnUntilThreeIdleMinutes() {
        Browser browser = Browser.start();
        View content = browser.view(android.R.id.content);
        assertTrue(content.getKeepScreenOn());
        idleFor(170);
        // Still on after 170 seconds, off by 190, so the idle timeout falls between them.
        assertTrue(content.getKeepScreenOn());
        idleFor(20);
        assertFalse(content.getKeepScreenOn());
        // Any user interaction turns keep-screen-on back on.
        browser.activity.onUserInteraction();
        assertTrue(content.getKeepScreenOn());
    }

    @Test
    public void listScrollCheckAnswersForEachDirection() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, java.util.Collections.nCopies(50, "row")));
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // Measure and layout at 320 by 200 create the visible rows that the scroll check looks at.
        list.layout(0, 0, 320, 200);
        // Fifty rows overflow 200 pixels, so at the top the list can scroll down (1) but not up
        // (-1).
        assertTrue(ListScrollUtil.canScroll(list, 1));
        assertFalse(ListScrollUtil.canScroll(list, -1));
    }
}
