package com.meldatia.app.izoompro;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.ui.HistoryEntry;
import app.ui.StampedText;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    static final String SEARCH = "https://duckduckgo.com/?q=";

    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void type(Browser browser, String text) {
        browser.title().performClick();
        browser.address().setText(text);
        browser.address().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** A tap on a row of the overflow menu: 0 Bookmarks, 1 History, 2 Print, 3 Share, 4 Settings. */
    static void menu(Browser browser, int row) {
        ListView list = browser.view(R.id.listPopupMenu);
        browser.activity.imgOverflowClicked(null);
        list.performItemClick(null, row, 0);
        Browser.idle();
    }

    /** A tap on the menu's icon grid: 0 close, 1 back, 2 refresh, 3 forward, 4 exit. */
    static void grid(Browser browser, int cell) {
        GridView grid = browser.view(R.id.gridActionBar);
        browser.activity.imgOverflowClicked(null);
        grid.performItemClick(null, cell, 0);
        Browser.idle();
    }

    String[] suggestions() {
        String[] stored = prefs.getString("SUGGESTIONS", "").split("<!DELIM!>");
        for (int n = 0; n < stored.length; n++) stored[n] = new StampedText(stored[n]).getText();
        return stored;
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
        assertEquals(R.drawable.ic_tabs_1, icon((ImageView) browser.view(R.id.imgTabs)));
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

    @Test
    public void typedTextLoadsAsAddressHostSearchOrBlank() {
        Browser browser = Browser.start();
        String[][] cases = {
                { "http://a.test/x", "http://a.test/x" },
                { "b.test", "http://b.test" },
                { "red apples", SEARCH + "red apples" },
                { "  ", "about:blank" } };
        for (String[] typed : cases) {
            type(browser, typed[0]);
            assertEquals(typed[1], browser.webView().getUrl());
        }
        assertEquals(View.VISIBLE, browser.address().getVisibility());
        assertEquals(View.GONE, browser.title().getVisibility());
    }

    @Test
    public void suggestionsAreNewestFirstWithoutRepeatsAndPickingOneLoadsIt() {
        Browser browser = Browser.start();
        type(browser, "a.test");
        type(browser, "red apples");
        type(browser, "A.TEST");
        assertArrayEquals(new String[] { "A.TEST", "red apples" }, suggestions());

        // They are kept for the next start, in the address field's drop-down.
        browser = new Browser(Browser.launcher());
        ListAdapter offered = browser.address().getAdapter();
        assertEquals(2, offered.getCount());
        assertEquals("red apples", offered.getItem(1));
        browser.title().performClick();
        browser.address().showDropDown();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        assertEquals(SEARCH + "red apples", browser.webView().getUrl());
    }

    @Test
    public void linksFromOtherAppsOpenAndOtherSchemesAreRefused() {
        Browser.start();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.test/page"));
        assertEquals("https://a.test/page", new Browser(view).webView().getUrl());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " http://b.test/\n");
        assertEquals("http://b.test/", new Browser(send).webView().getUrl());

        assertEquals("about:blank", new Browser(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://a.test/f"))).webView().getUrl());
        assertEquals("Unrecognised URL format", Browser.toast());
        Browser.start();
        send.putExtra(Intent.EXTRA_TEXT, "just words");
        assertEquals("about:blank", new Browser(send).webView().getUrl());
        assertEquals("Unrecognised URL format", Browser.toast());
    }

    @Test
    public void tabsListSelectsClosesAddsAndClosesAll() {
        Browser browser = Browser.start();
        ImageView tabsIcon = browser.view(R.id.imgTabs);
        tabsIcon.performClick();
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        type(browser, "http://second.test/");
        assertEquals(2, browser.tabs().getChildCount());
        assertEquals(R.drawable.ic_tabs_2, icon(tabsIcon));

        tabsIcon.performClick();
        AlertDialog list = Browser.dialog();
        assertEquals("Select a Tab", shadowOf(list).getTitle());
        browser.clickItem(list, 0);
        assertEquals("about:blank", browser.webView().getUrl());

        // The close icon of the second row closes that tab, and the list shows again.
        tabsIcon.performClick();
        list = Browser.dialog();
        ListView rows = list.getListView();
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.icon).performClick();
        Browser.idle();
        assertEquals(1, browser.tabs().getChildCount());
        assertNotEquals(list, Browser.dialog());
        assertEquals(1, Browser.dialog().getListView().getAdapter().getCount());

        for (int n = 0; n < 9; n++) {
            tabsIcon.performClick();
            browser.click(Browser.dialog(), BUTTON_POSITIVE);
        }
        assertEquals(R.drawable.ic_tabs_9_plus, icon(tabsIcon));
        tabsIcon.performClick();
        browser.click(Browser.dialog(), BUTTON_NEUTRAL);
        assertEquals("Close All Tabs?", shadowOf(Browser.dialog()).getTitle());
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        assertEquals(1, browser.tabs().getChildCount());
        assertEquals(R.drawable.ic_tabs_1, icon(tabsIcon));
    }

    @Test
    public void pageNewWindowOpensInNewTab() {
        Browser browser = Browser.start();
        WebView opener = browser.webView();
        final WebView[] handedBack = new WebView[1];
        Handler engine = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                handedBack[0] = ((WebView.WebViewTransport) message.obj).getWebView();
            }
        };
        Message message = engine.obtainMessage(0, opener.new WebViewTransport());
        assertTrue(browser.chrome().onCreateWindow(opener, false, true, message));
        Browser.idle();
        assertEquals(2, browser.tabs().getChildCount());
        assertSame(browser.webView(), handedBack[0]);
        assertNotEquals(opener, handedBack[0]);
    }

    @Test
    public void menuGridGoesBackForwardRefreshesClosesAndExits() {
        final Browser browser = Browser.start();
        WebView webView = browser.webView();
        shadowOf(webView).pushEntryToHistory("http://a.test/");
        shadowOf(webView).pushEntryToHistory("http://b.test/");
        grid(browser, 1);
        assertEquals("http://a.test/", webView.getUrl());
        assertEquals("http://a.test/", browser.address().getText().toString());
        grid(browser, 3);
        assertEquals("http://b.test/", webView.getUrl());
        grid(browser, 2);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        grid(browser, 0);
        assertEquals(1, browser.tabs().getChildCount());
        assertEquals("about:blank", webView.getUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals(0, Browser.exitStatus(new Runnable() {
            @Override
            public void run() {
                grid(browser, 4);
            }
        }));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipeDownReloadsAndFaviconTapStopsLoading() {
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        try {
            Browser browser = Browser.start();
            SwipeRefreshLayout tab = (SwipeRefreshLayout) browser.tabs().getChildAt(0);
            long time = SystemClock.uptimeMillis();
            tab.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
            for (int y = 20; y <= 600; y += 20)
                tab.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
            tab.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, 100, 610, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(1, shadowOf(browser.webView()).getReloadInvocations());

            ImageView favicon = browser.view(R.id.imgIcon);
            browser.chrome().onProgressChanged(browser.webView(), 30);
            assertEquals(R.drawable.loading, icon(favicon));
            favicon.performClick();
            assertEquals(R.drawable.ic_launcher_transparent, icon(favicon));
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void backKeyClosesMenuLeavesAddressGoesBackThenExitsOnSecondPress() {
        final Browser browser = Browser.start();
        View popup = browser.view(R.id.layoutPopup);
        browser.activity.imgOverflowClicked(null);
        browser.activity.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        browser.title().performClick();
        browser.activity.onBackPressed();
        assertEquals(View.VISIBLE, browser.title().getVisibility());

        shadowOf(browser.webView()).pushEntryToHistory("http://a.test/");
        shadowOf(browser.webView()).pushEntryToHistory("http://b.test/");
        browser.activity.onBackPressed();
        assertEquals("http://a.test/", browser.webView().getUrl());

        browser.activity.onBackPressed();
        assertEquals("Please click BACK again to exit", Browser.toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Runnable back = new Runnable() {
            @Override
            public void run() {
                browser.activity.onBackPressed();
            }
        };
        assertEquals(-1, Browser.exitStatus(back));
        assertEquals(0, Browser.exitStatus(back));
    }

    @Test
    public void backKeyNavigationOffLeavesHistoryAlone() {
        prefs.edit().putBoolean("BACK_KEY_NAV", false).commit();
        Browser browser = Browser.start();
        shadowOf(browser.webView()).pushEntryToHistory("http://a.test/");
        shadowOf(browser.webView()).pushEntryToHistory("http://b.test/");
        browser.activity.onBackPressed();
        assertEquals("http://b.test/", browser.webView().getUrl());
        assertEquals("Please click BACK again to exit", Browser.toast());
    }

    @Test
    public void overflowIconOpensMenuAndTapOutsideClosesIt() {
        Browser browser = Browser.start();
        View popup = browser.view(R.id.layoutPopup);
        ViewGroup toolbar = browser.view(R.id.layoutToolbar);
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        ListView rows = browser.view(R.id.listPopupMenu);
        String[] labels = new String[rows.getAdapter().getCount()];
        for (int n = 0; n < labels.length; n++)
            labels[n] = ((TextView) rows.getAdapter().getView(n, null, rows).findViewById(R.id.text)).getText().toString();
        assertArrayEquals(new String[] { "Bookmarks", "History", "Print Page", "Share ...", "Settings" }, labels);
        assertEquals(5, ((GridView) browser.view(R.id.gridActionBar)).getAdapter().getCount());
        popup.performClick();
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void pageLoadShowsProgressKeepsHistoryAndSavesFavicon() throws Exception {
        Browser browser = Browser.start();
        type(browser, "http://site.test/page");
        WebView webView = browser.webView();
        SwipeRefreshLayout tab = (SwipeRefreshLayout) webView.getParent();
        ImageView favicon = browser.view(R.id.imgIcon);
        browser.client().onPageStarted(webView, webView.getUrl(), null);
        browser.chrome().onProgressChanged(webView, 40);
        assertTrue(tab.isRefreshing());
        assertEquals(R.drawable.loading, icon(favicon));

        Bitmap received = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        browser.chrome().onReceivedIcon(webView, received);
        File saved = new File(browser.activity.getFilesDir(), "favicons/site_test.png");
        for (int wait = 0; wait < 50 && saved.length() == 0; wait++) Thread.sleep(100);
        assertTrue(saved.length() > 0);

        browser.chrome().onProgressChanged(webView, 100);
        assertFalse(tab.isRefreshing());
        assertSame(received, ((BitmapDrawable) favicon.getDrawable()).getBitmap());
        assertEquals("http://site.test/page", new HistoryEntry(prefs.getString("HISTORY", "")).url);
    }

    @Test
    public void loadErrorShowsToastAndOpensAddressField() {
        Browser browser = Browser.start();
        type(browser, "http://down.test/");
        browser.activity.onBackPressed();
        browser.client().onReceivedError(browser.webView(), -2, "lookup failed", "http://down.test/");
        assertEquals("Err -2: There were errors loading page.", Browser.toast());
        assertEquals(View.VISIBLE, browser.address().getVisibility());
    }

    @Test
    public void bookmarkAddedFromPageOpensAfterRestart() {
        Browser browser = Browser.start();
        type(browser, "http://news.test/");
        menu(browser, 0);
        AlertDialog add = Browser.dialog();
        assertEquals("Add Bookmark", shadowOf(add).getTitle());
        assertEquals("http://news.test/", ((EditText) add.findViewById(R.id.etUrl)).getText().toString());
        ((EditText) add.findViewById(R.id.etTitle)).setText("News");
        browser.click(add, BUTTON_POSITIVE);
        assertEquals("http://news.test/\tNews", prefs.getString("BOOKMARKS", ""));

        browser = new Browser(Browser.launcher());
        menu(browser, 0);
        AlertDialog select = Browser.dialog();
        assertArrayEquals(new CharSequence[] { "News" }, shadowOf(select).getItems());
        browser.clickItem(select, 0);
        assertEquals("http://news.test/", browser.webView().getUrl());
    }

    @Test
    public void addingBlankUrlAsksAgainAndStoredUrlOffersUpdateOrAddAgain() {
        prefs.edit().putString("BOOKMARKS", "http://a.test/\tA").commit();
        Browser browser = Browser.start();
        menu(browser, 0);
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        AlertDialog add = Browser.dialog();
        ((EditText) add.findViewById(R.id.etTitle)).setText("Kept");
        browser.click(add, BUTTON_POSITIVE);
        AlertDialog again = Browser.dialog();
        EditText url = again.findViewById(R.id.etUrl);
        assertEquals("Field cannot be blank!", url.getError().toString());
        assertEquals("Kept", ((EditText) again.findViewById(R.id.etTitle)).getText().toString());

        url.setText("http://a.test/");
        browser.click(again, BUTTON_POSITIVE);
        assertEquals("Bookmark Present", shadowOf(Browser.dialog()).getTitle());
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        assertEquals("http://a.test/\tKept", prefs.getString("BOOKMARKS", ""));

        menu(browser, 0);
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        add = Browser.dialog();
        ((EditText) add.findViewById(R.id.etUrl)).setText("http://a.test/");
        ((EditText) add.findViewById(R.id.etTitle)).setText("Again");
        browser.click(add, BUTTON_POSITIVE);
        browser.click(Browser.dialog(), BUTTON_NEUTRAL);
        assertEquals("http://a.test/\tAgain\nhttp://a.test/\tKept", prefs.getString("BOOKMARKS", ""));
    }

    @Test
    public void deleteRemovesTickedBookmarksAndAsksAgainWhenNoneTicked() {
        prefs.edit().putString("BOOKMARKS", "http://a.test/\tA\nhttp://b.test/\tB\nhttp://c.test/\tC").commit();
        Browser browser = Browser.start();
        menu(browser, 0);
        browser.click(Browser.dialog(), BUTTON_NEUTRAL);
        AlertDialog delete = Browser.dialog();
        browser.click(delete, BUTTON_POSITIVE);
        assertEquals("Select bookmarks to delete from the list", Browser.toast());
        delete = Browser.dialog();
        assertEquals("Select Bookmarks to Delete", shadowOf(delete).getTitle());
        browser.clickItem(delete, 0);
        browser.clickItem(delete, 2);
        browser.click(delete, BUTTON_POSITIVE);
        assertEquals("http://b.test/\tB", prefs.getString("BOOKMARKS", ""));
        assertEquals("2 bookmarks deleted", Browser.toast());
    }

    @Test
    public void searchResultsPageIsBookmarkedAsItsTerm() {
        Browser browser = Browser.start();
        type(browser, "red apples");
        menu(browser, 0);
        AlertDialog add = Browser.dialog();
        assertEquals("red apples", ((EditText) add.findViewById(R.id.etUrl)).getText().toString());
        assertEquals("GO: red apples", ((EditText) add.findViewById(R.id.etTitle)).getText().toString());
    }

    @Test
    public void storedBookmarkLinesParseAndSaveBack() {
        prefs.edit().putString("BOOKMARKS", "a.test\tNews\nb.test\nc.test\t\nd.test\tD\textra").commit();
        BookmarkManager bookmarks = new BookmarkManager(RuntimeEnvironment.getApplication(), prefs);
        assertArrayEquals(new String[] { "News", "b.test", "c.test", "D" }, bookmarks.getDisplayNames());
        bookmarks.save();
        assertEquals("a.test\tNews\nb.test\t\nc.test\t\nd.test\tD", prefs.getString("BOOKMARKS", ""));
    }

    @Test
    public void historyListsNewestFirstWithFaviconsAndTapOpens() throws Exception {
        Browser browser = Browser.start();
        File icons = new File(browser.activity.getFilesDir(), "favicons");
        icons.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(icons, "two_test.png"));
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        type(browser, "http://one.test/");
        browser.pageLoads();
        type(browser, "http://two.test/");
        browser.pageLoads();

        menu(browser, 1);
        AlertDialog history = Browser.dialog();
        assertEquals("Browsing History", shadowOf(history).getTitle());
        ListView rows = history.getListView();
        View newest = rows.getAdapter().getView(0, null, rows);
        assertEquals("http://two.test/", ((TextView) newest.findViewById(R.id.text)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) newest.findViewById(R.id.icon)).getDrawable()).getBitmap());
        assertNull(((BitmapDrawable) ((ImageView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.icon)).getDrawable()).getBitmap());
        browser.clickItem(history, 1);
        assertEquals("http://one.test/", browser.webView().getUrl());
    }

    @Test
    public void clearTodayKeepsOlderEntriesAndSuggestionsAndRestarts() {
        prefs.edit().putString("HISTORY", "1000\thttp://old.test/\tOld")
                .putString("SUGGESTIONS", "1000<_`_>old words").commit();
        Browser browser = Browser.start();
        type(browser, "http://new.test/");
        browser.pageLoads();
        assertEquals(2, prefs.getString("HISTORY", "").split("\n").length);
        menu(browser, 1);
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        assertEquals("1000\thttp://old.test/\tOld", prefs.getString("HISTORY", ""));
        assertEquals("1000<_`_>old words", prefs.getString("SUGGESTIONS", ""));
        assertTrue(shadowOf(browser.webView()).wasClearCacheCalled());
        assertTrue(browser.activity.isFinishing());
        assertEquals(new ComponentName(browser.activity, MainActivity.class),
                shadowOf(browser.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void clearAllAfterConfirmEmptiesHistoryAndSuggestions() {
        prefs.edit().putString("HISTORY", "1000\thttp://old.test/\tOld")
                .putString("SUGGESTIONS", "1000<_`_>old words").commit();
        Browser browser = Browser.start();
        menu(browser, 1);
        browser.click(Browser.dialog(), BUTTON_NEUTRAL);
        assertEquals("Confirm Clear History", shadowOf(Browser.dialog()).getTitle());
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        assertEquals("", prefs.getString("HISTORY", null));
        assertEquals("", prefs.getString("SUGGESTIONS", null));
        assertTrue(browser.activity.isFinishing());
    }

    @Test
    public void storedHistoryAndSuggestionLinesRoundTrip() {
        HistoryEntry entry = new HistoryEntry("http://a.test/", "");
        HistoryEntry read = new HistoryEntry(entry.toString());
        assertEquals(entry.timestamp, read.timestamp);
        assertEquals("http://a.test/", read.url);
        assertEquals("", read.title);
        StampedText text = new StampedText(new StampedText(5, "").toString());
        assertEquals(5, text.getTimestamp());
        assertEquals("", text.getText());
    }

    @Test
    public void blankAddressesAreNullSpacesAndAboutBlankInAnyCase() {
        Browser browser = Browser.start();
        assertTrue(browser.activity.isBlankUrl(null));
        assertTrue(browser.activity.isBlankUrl(" \t"));
        assertTrue(browser.activity.isBlankUrl(" ABOUT:Blank "));
        assertFalse(browser.activity.isBlankUrl("about:blank#top"));
    }

    @Test
    public void storeLinksGoToOtherAppsAndAreNeverLoaded() {
        Browser browser = Browser.start();
        WebView webView = browser.webView();
        assertTrue(browser.client().shouldOverrideUrlLoading(webView, "market://details?id=app.test"));
        Intent store = shadowOf(browser.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=app.test", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        assertTrue(browser.client().shouldOverrideUrlLoading(webView,
                "intent://open?link=https://store.test/details?id%3Dapp.test#Intent;scheme=https;end"));
        assertEquals("https://store.test/details?id=app.test", shadowOf(browser.activity).getNextStartedActivity().getDataString());
        assertEquals("about:blank", webView.getUrl());

        assertTrue(browser.client().shouldOverrideUrlLoading(webView, "intent://no-fragment?x=1"));
        assertEquals("Suitable app not found to open link", Browser.toast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        type(browser, "market://details?id=app.test");
        assertEquals("Suitable app not found to open link", Browser.toast());
        assertEquals("about:blank", webView.getUrl());
    }
}
