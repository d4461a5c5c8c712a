/*
 * Drives MainActivity end to end through Browser, covering these features: first-start terms,
 * loading typed and shared text, suggestions, tabs, the overflow menu's list and grid, the back
 * key, page-load feedback, bookmarks, history and store links. Tests seed or read the app's
 * default preferences directly, and they play the page engine by calling the tab's client
 * callbacks or by pushing entries into the shadow WebView's history. Assertions read what the app
 * leaves behind: the shown tab's URL, toasts, dialogs, stored preference strings and started
 * intents.
 */
package com.meldatia.app.izoompro;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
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

/**
 * The runner gives each test method a fresh application and preference store, so keys seeded in
 * one test do not reach another.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    /**
     * The prefix the app loads for typed words that are not an address; the expected URLs keep the
     * words as typed, spaces included.
     */
    static final String SEARCH = "https://duckduckgo.com/?q=";

    /**
     * The same store the app uses; tests seed it before building a Browser, so the activity reads
     * the seeded values on create.
     */
    SharedPreferences prefs = Browser.prefs();

    String stored(String key) {
        return prefs.getString(key, null);
    }

    static void visit(WebView webView, String... urls) {
        // Each pushed URL becomes the current entry, so after visit the last one is shown and
        // going back reaches the one before it.
        for (String url : urls) shadowOf(webView).pushEntryToHistory(url);
    }

    static Bitmap bitmap(View row) {
        // A history row without a favicon still holds a BitmapDrawable, with a null bitmap, as
        // historyListsNewestFirstWithFaviconsAndTapOpens asserts.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
    }

    @Test
    public void firstStartShowsTermsThenOneBlankTab() {
        // A fresh store has no PRIVACY_ACCEPTED, so the terms dialog shows. It cannot be
        // cancelled, so only its buttons dismiss it.
        Browser browser = new Browser(Browser.launcher());
        AlertDialog terms = Browser.dialog();
        assertEquals("Privacy Terms", shadowOf(terms).getTitle());
        assertFalse(shadowOf(terms).isCancelable());
        browser.click(terms, BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("PRIVACY_ACCEPTED", false));
        // With no HOME_PAGE set, the single tab is blank, and the tabs icon shows the count of
        // one.
        assertEquals(1, browser.tabs().getChildCount());
        assertEquals("about:blank", browser.webView().getUrl());
        assertEquals(R.drawable.ic_tabs_1, browser.icon(R.id.imgTabs));
    }

    @Test
    public void startLoadsHomePageAndTermsExitEndsTheApp() {
        // With HOME_PAGE set, the first tab loads it while the terms dialog is still open.
        prefs.edit().putString("HOME_PAGE", "http://home.test/").commit();
        final Browser browser = new Browser(Browser.launcher());
        assertEquals("http://home.test/", browser.webView().getUrl());
        // Declining the terms ends the process with status 0, and acceptance is never stored.
        assertEquals(0, Browser.exitStatus(new Runnable() {
            @Override
            public void run() {
                browser.click(Browser.dialog(), BUTTON_NEGATIVE);
            }
        }));
        assertFalse(prefs.contains("PRIVACY_ACCEPTED"));
    }

    @Test
    public void typedTextLoadsAsAddressHostSearchOrBlank() {
        Browser browser = Browser.start();
        String[] typed = { "http://a.test/x", "b.test", "red apples", "  " };
        String[] loaded = { "http://a.test/x", "http://b.test", SEARCH + "red apples", "about:blank" };
        for (int n = 0; n < typed.length; n++) {
            browser.type(typed[n]);
            assertEquals(loaded[n], browser.webView().getUrl());
        }
        // After submitting, the title stays hidden.
        assertEquals(View.GONE, browser.title().getVisibility());
    }

    @Test
    public void suggestionsAreNewestFirstWithoutRepeatsAndPickingOneLoadsIt() {
        Browser browser = Browser.start();
        // A.TEST repeats a.test except for case, so the store keeps two entries, not three, and
        // the newest spelling moves to the front.
        browser.type("a.test");
        browser.type("red apples");
        browser.type("A.TEST");
        // Entries are joined by <!DELIM!>, and each entry is a StampedText string whose text is
        // the typed words.
        String[] kept = stored("SUGGESTIONS").split("<!DELIM!>");
        assertEquals(2, kept.length);
        assertEquals("A.TEST", new StampedText(kept[0]).getText());

        // A new activity fills the address adapter from the store newest first: row 0 is A.TEST
        // and row 1 is red apples.
        browser = new Browser(Browser.launcher());
        assertEquals("red apples", browser.address().getAdapter().getItem(1));
        browser.title().performClick();
        browser.address().showDropDown();
        // Picking row 1 of the drop-down submits its text as if typed, which here gives a search.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        assertEquals(SEARCH + "red apples", browser.webView().getUrl());
    }

    @Test
    public void linksFromOtherAppsOpenAndOtherSchemesAreRefused() {
        // Only accepts the terms, so the later Browsers open without the dialog.
        Browser.start();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.test/page"));
        assertEquals("https://a.test/page", new Browser(view).webView().getUrl());
        // The leading space and trailing newline of the shared text are trimmed before it loads.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " http://b.test/\n");
        assertEquals("http://b.test/", new Browser(send).webView().getUrl());

        // A VIEW intent with an ftp address, and shared text with no address in it, are both
        // refused and leave the tab blank. Each raises the same toast, so two are shown in all.
        assertEquals("about:blank", new Browser(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://a.test/f"))).webView().getUrl());
        send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "just words");
        assertEquals("about:blank", new Browser(send).webView().getUrl());
        assertEquals("Unrecognised URL format", Browser.toast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void tabsListSelectsClosesAddsAndClosesAll() {
        Browser browser = Browser.start();
        View tabsIcon = browser.view(R.id.imgTabs);
        // The tabs icon opens the tab list, and its positive button adds a tab that becomes the
        // shown one. The typed address then loads in it, so the icon shows two.
        tabsIcon.performClick();
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        browser.type("http://second.test/");
        assertEquals(R.drawable.ic_tabs_2, browser.icon(R.id.imgTabs));
        tabsIcon.performClick();
        // Row 0 is the first tab, still blank, and picking it shows that tab again.
        browser.clickItem(Browser.dialog(), 0);
        assertEquals("about:blank", browser.webView().getUrl());

        tabsIcon.performClick();
        AlertDialog list = Browser.dialog();
        ListView rows = list.getListView();
        // Each row's icon closes its tab. Tapping row 1's icon closes the second tab and opens a
        // new list, now one row long.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.icon).performClick();
        assertNotEquals(list, Browser.dialog());
        assertEquals(1, Browser.dialog().getListView().getAdapter().getCount());

        // One tab plus nine added makes ten, and at that count the icon shows the 9-plus image.
        for (int n = 0; n < 9; n++) {
            tabsIcon.performClick();
            browser.click(Browser.dialog(), BUTTON_POSITIVE);
        }
        assertEquals(R.drawable.ic_tabs_9_plus, browser.icon(R.id.imgTabs));
        tabsIcon.performClick();
        // Neutral asks for confirmation, and confirming closes every tab and leaves one fresh tab.
        browser.click(Browser.dialog(), BUTTON_NEUTRAL);
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        assertEquals(1, browser.tabs().getChildCount());
        assertEquals(R.drawable.ic_tabs_1, browser.icon(R.id.imgTabs));
    }

    @Test
    public void pageNewWindowOpensInNewTab() {
        Browser browser = Browser.start();
        WebView opener = browser.webView();
        final WebView[] handedBack = new WebView[1];
        // Stands in for the engine's handler. The app must put the new tab's WebView into the
        // transport and send the message, which this reads.
        Handler engine = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                handedBack[0] = ((WebView.WebViewTransport) message.obj).getWebView();
            }
        };
        // The arguments are the opener, isDialog false, isUserGesture true, and the message. A
        // true return claims the window, and idle() delivers the message once the app sends it.
        assertTrue(browser.chrome().onCreateWindow(opener, false, true, engine.obtainMessage(0, opener.new WebViewTransport())));
        Browser.idle();
        assertEquals(2, browser.tabs().getChildCount());
        // The shown tab is now the new one, and it is the same WebView that was handed back.
        assertSame(browser.webView(), handedBack[0]);
    }

    @Test
    public void menuGridGoesBackForwardRefreshesClosesAndExits() {
        final Browser browser = Browser.start();
        WebView webView = browser.webView();
        // b is current and a lies behind it.
        visit(webView, "http://a.test/", "http://b.test/");
        // Grid cell 1 goes back, and the address field follows the page.
        browser.grid(1);
        assertEquals("http://a.test/", webView.getUrl());
        assertEquals("http://a.test/", browser.address().getText().toString());
        browser.grid(3);
        assertEquals("http://b.test/", webView.getUrl());
        // Cell 2 reloads the current page once.
        browser.grid(2);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // Cell 0 closes the page: the tab goes blank and its history is cleared.
        browser.grid(0);
        assertEquals("about:blank", webView.getUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        // Cell 4 exits the process with status 0.
        assertEquals(0, Browser.exitStatus(new Runnable() {
            @Override
            public void run() {
                browser.grid(4);
            }
        }));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipeDownReloadsAndFaviconTapStopsLoading() {
        // Real animations and draw traversals let the SwipeRefreshLayout measure the drag and run
        // its spinner. These are global switches, so finally turns them back off for later tests.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        try {
            Browser browser = Browser.start();
            View tab = browser.tabs().getChildAt(0);
            long time = SystemClock.uptimeMillis();
            // A drag at x 100 from y 10 down to 610 in steps of 20, one step every 20 ms, then an
            // up event at 700 ms. This is far enough for the layout to start a refresh.
            for (int y = 0; y <= 600; y += 20)
                tab.dispatchTouchEvent(MotionEvent.obtain(time, time + y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
            tab.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, 100, 610, 0));
            // Lets the spinner's animation finish and the refresh listener run, which reloads the
            // page once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(1, shadowOf(browser.webView()).getReloadInvocations());

            // Progress under 100 swaps the favicon for the loading image. Tapping it then stops
            // the load and shows the transparent launcher icon.
            browser.chrome().onProgressChanged(browser.webView(), 30);
            assertEquals(R.drawable.loading, browser.icon(R.id.imgIcon));
            browser.view(R.id.imgIcon).performClick();
            assertEquals(R.drawable.ic_launcher_transparent, browser.icon(R.id.imgIcon));
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void backKeyClosesMenuLeavesAddressGoesBackUnlessOffThenExitsOnSecondPress() {
        final Browser browser = Browser.start();
        // Back first closes an open overflow popup.
        browser.activity.imgOverflowClicked(null);
        browser.activity.onBackPressed();
        assertEquals(View.GONE, browser.view(R.id.layoutPopup).getVisibility());
        // With the address field open, back closes it and shows the title again.
        browser.title().performClick();
        browser.activity.onBackPressed();
        assertEquals(View.VISIBLE, browser.title().getVisibility());
        // With neither open, back steps back in history, here from c to b.
        visit(browser.webView(), "http://a.test/", "http://b.test/", "http://c.test/");
        browser.activity.onBackPressed();
        assertEquals("http://b.test/", browser.webView().getUrl());

        // With BACK_KEY_NAV off it no longer goes back.
        prefs.edit().putBoolean("BACK_KEY_NAV", false).commit();
        // The first press only warns and does not leave the page.
        browser.activity.onBackPressed();
        assertEquals("http://b.test/", browser.webView().getUrl());
        assertEquals("Please click BACK again to exit", Browser.toast());
        // Waiting 2100 ms lets the earlier press lapse, so the next press only warns again and the
        // one after it exits with status 0.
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
    public void overflowIconOpensMenuAndTapOutsideClosesIt() {
        Browser browser = Browser.start();
        View popup = browser.view(R.id.layoutPopup);
        ViewGroup toolbar = browser.view(R.id.layoutToolbar);
        // The overflow icon is taken to be the toolbar's last child.
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        ListView rows = browser.view(R.id.listPopupMenu);
        // The popup has five menu rows, the third being Print Page, and five grid cells, matching
        // the indexes Browser.menu and Browser.grid document.
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("Print Page", Browser.text(rows.getAdapter().getView(2, null, rows), R.id.text));
        assertEquals(5, ((GridView) browser.view(R.id.gridActionBar)).getAdapter().getCount());
        // A tap on the popup's backdrop closes it.
        popup.performClick();
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void pageLoadShowsProgressKeepsHistoryAndSavesFaviconAndErrorOpensAddress() throws Exception {
        Browser browser = Browser.start();
        // Back after typing closes the address field, so the error later in this test can be seen
        // to reopen it.
        browser.type("http://site.test/page");
        browser.activity.onBackPressed();
        WebView webView = browser.webView();
        // Each WebView sits in a SwipeRefreshLayout whose spinner follows loading.
        SwipeRefreshLayout tab = (SwipeRefreshLayout) webView.getParent();
        browser.client().onPageStarted(webView, webView.getUrl(), null);
        // Progress 40 shows the spinner and the loading icon.
        browser.chrome().onProgressChanged(webView, 40);
        assertTrue(tab.isRefreshing());
        assertEquals(R.drawable.loading, browser.icon(R.id.imgIcon));

        Bitmap received = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // The favicon file is named from the host with dots turned to underscores, so site.test
        // gives site_test.png. It may be written later, so the loop polls up to 50 times at 100
        // ms, five seconds in all.
        browser.chrome().onReceivedIcon(webView, received);
        File saved = new File(browser.activity.getFilesDir(), "favicons/site_test.png");
        for (int wait = 0; wait < 50 && saved.length() == 0; wait++) Thread.sleep(100);
        assertTrue(saved.length() > 0);
        // Progress 100 stops the spinner and shows the received bitmap itself as the icon. The
        // page is also stored in HISTORY, whose entry parses back to the URL.
        browser.chrome().onProgressChanged(webView, 100);
        assertFalse(tab.isRefreshing());
        assertSame(received, ((BitmapDrawable) ((ImageView) browser.view(R.id.imgIcon)).getDrawable()).getBitmap());
        assertEquals("http://site.test/page", new HistoryEntry(stored("HISTORY")).url);

        // An error for the page toasts its code and opens the address field for a new entry.
        browser.client().onReceivedError(webView, -2, "lookup failed", "http://site.test/page");
        assertEquals("Err -2: There were errors loading page.", Browser.toast());
        assertEquals(View.VISIBLE, browser.address().getVisibility());
    }

    @Test
    public void bookmarkOfSearchPageKeepsItsTermAndOpensAfterRestart() {
        Browser browser = Browser.start();
        // On a search page, the add dialog fills the URL field with the search words, and the
        // title with GO: followed by the words.
        browser.type("red apples");
        browser.menu(0);
        AlertDialog add = Browser.dialog();
        assertEquals("red apples", Browser.text(add.getWindow().getDecorView(), R.id.etUrl));
        assertEquals("GO: red apples", Browser.text(add.getWindow().getDecorView(), R.id.etTitle));
        browser.click(add, BUTTON_POSITIVE);
        // A stored bookmark is a line of the URL and the title, separated by a tab.
        assertEquals("red apples\tGO: red apples", stored("BOOKMARKS"));

        // After a restart, the bookmark list shows the title, and picking it turns the stored
        // words back into the search URL.
        browser = new Browser(Browser.launcher());
        browser.menu(0);
        assertArrayEquals(new CharSequence[] { "GO: red apples" }, shadowOf(Browser.dialog()).getItems());
        browser.clickItem(Browser.dialog(), 0);
        assertEquals(SEARCH + "red apples", browser.webView().getUrl());
    }

    @Test
    public void addingBlankUrlAsksAgainAndStoredUrlOffersUpdateOrAddAgain() {
        // One stored bookmark; lines are URL, tab and title, with lines joined by newlines.
        prefs.edit().putString("BOOKMARKS", "http://a.test/\tA").commit();
        Browser browser = Browser.start();
        browser.menu(0);
        // On the blank page, the add dialog's URL field starts empty, so submitting with only a
        // title is refused.
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        Browser.setText(Browser.dialog(), R.id.etTitle, "Kept");
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        // The dialog comes back with an error on the URL field and the typed title kept.
        AlertDialog again = Browser.dialog();
        assertEquals("Field cannot be blank!", ((EditText) again.findViewById(R.id.etUrl)).getError().toString());
        Browser.setText(again, R.id.etUrl, "http://a.test/");
        // The URL is already stored, so a further dialog asks what to do; its positive button
        // replaces the stored title in place.
        browser.click(again, BUTTON_POSITIVE);
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        assertEquals("http://a.test/\tKept", stored("BOOKMARKS"));

        browser.menu(0);
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        Browser.setText(Browser.dialog(), R.id.etUrl, "http://a.test/");
        Browser.setText(Browser.dialog(), R.id.etTitle, "Again");
        // This time neutral adds a second line with the same URL, placed first.
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        browser.click(Browser.dialog(), BUTTON_NEUTRAL);
        assertEquals("http://a.test/\tAgain\nhttp://a.test/\tKept", stored("BOOKMARKS"));
    }

    @Test
    public void deleteRemovesTickedBookmarksAndAsksAgainWhenNoneTicked() {
        prefs.edit().putString("BOOKMARKS", "http://a.test/\tA\nhttp://b.test/\tB\nhttp://c.test/\tC").commit();
        Browser browser = Browser.start();
        browser.menu(0);
        // Neutral opens the delete list. Confirming with nothing ticked toasts and asks again.
        browser.click(Browser.dialog(), BUTTON_NEUTRAL);
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        assertEquals("Select bookmarks to delete from the list", Browser.toast());
        AlertDialog delete = Browser.dialog();
        // Ticking rows 0 and 2 removes A and C and leaves B, and the toast gives the count of two.
        browser.clickItem(delete, 0);
        browser.clickItem(delete, 2);
        browser.click(delete, BUTTON_POSITIVE);
        assertEquals("http://b.test/\tB", stored("BOOKMARKS"));
        assertEquals("2 bookmarks deleted", Browser.toast());
    }

    @Test
    public void storedBookmarkLinesParseAndSaveBack() {
        // Four line forms: URL and title; URL alone; URL with an empty title; and a third
        // tab-separated field.
        prefs.edit().putString("BOOKMARKS", "a.test\tNews\nb.test\nc.test\t\nd.test\tD\textra").commit();
        BookmarkManager bookmarks = new BookmarkManager(RuntimeEnvironment.getApplication(), prefs);
        // A missing or empty title shows the URL, and any field after the title is ignored.
        assertArrayEquals(new String[] { "News", "b.test", "c.test", "D" }, bookmarks.getDisplayNames());
        bookmarks.save();
        // Saving writes every line as URL, tab, title, so the empty titles stay empty and the
        // extra field is dropped.
        assertEquals("a.test\tNews\nb.test\t\nc.test\t\nd.test\tD", stored("BOOKMARKS"));
    }

    @Test
    public void historyListsNewestFirstWithFaviconsAndTapOpens() throws Exception {
        Browser browser = Browser.start();
        // The favicon for two.test is written beforehand under the app's name form; one.test gets
        // none.
        File icons = new File(browser.activity.getFilesDir(), "favicons");
        icons.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(icons, "two_test.png"));
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Each typed address plus pageLoads adds one history entry.
        browser.type("http://one.test/");
        browser.pageLoads();
        browser.type("http://two.test/");
        browser.pageLoads();

        browser.menu(1);
        AlertDialog history = Browser.dialog();
        ListView rows = history.getListView();
        // Row 0 is the newest entry, two.test, with its favicon; row 1 is one.test, which has no
        // bitmap.
        View newest = rows.getAdapter().getView(0, null, rows);
        assertEquals("http://two.test/", Browser.text(newest, R.id.text));
        assertNotNull(bitmap(newest));
        assertNull(bitmap(rows.getAdapter().getView(1, null, rows)));
        // Tapping a row opens its URL in the shown tab.
        browser.clickItem(history, 1);
        assertEquals("http://one.test/", browser.webView().getUrl());
    }

    @Test
    public void clearTodayKeepsOlderEntriesAndSuggestionsAndRestarts() {
        // Entries stamped 1000 lie long before today, so clearing today's entries keeps them.
        prefs.edit().putString("HISTORY", "1000\thttp://old.test/\tOld").putString("SUGGESTIONS", "1000<_`_>old words").commit();
        Browser browser = Browser.start();
        browser.type("http://new.test/");
        browser.pageLoads();
        browser.menu(1);
        // The history dialog's positive button clears only today's entries.
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        assertEquals("1000\thttp://old.test/\tOld", stored("HISTORY"));
        assertEquals("1000<_`_>old words", stored("SUGGESTIONS"));
        // The cache is then cleared, and the activity finishes and starts MainActivity afresh.
        assertTrue(shadowOf(browser.webView()).wasClearCacheCalled());
        assertTrue(browser.activity.isFinishing());
        assertEquals(new ComponentName(browser.activity, MainActivity.class), shadowOf(browser.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void clearAllAfterConfirmEmptiesHistoryAndSuggestions() {
        prefs.edit().putString("HISTORY", "1000\thttp://old.test/\tOld").putString("SUGGESTIONS", "1000<_`_>old words").commit();
        Browser browser = Browser.start();
        browser.menu(1);
        // Neutral asks for confirmation first. Clearing all leaves both keys as empty strings and
        // restarts the activity.
        browser.click(Browser.dialog(), BUTTON_NEUTRAL);
        browser.click(Browser.dialog(), BUTTON_POSITIVE);
        assertEquals("", stored("HISTORY"));
        assertEquals("", stored("SUGGESTIONS"));
        assertTrue(browser.activity.isFinishing());
    }

    @Test
    public void storeLinksGoToOtherAppsAndAreNeverLoaded() {
        Browser browser = Browser.start();
        WebView webView = browser.webView();
        // A true return keeps the WebView from loading the link, which is sent to the store
        // package instead.
        assertTrue(browser.client().shouldOverrideUrlLoading(webView, "market://details?id=app.test"));
        Intent store = shadowOf(browser.activity).getNextStartedActivity();
        assertEquals("market://details?id=app.test", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // The target is taken from the intent link's link parameter, percent-decoded, so %3D
        // becomes = and the page stays blank.
        assertTrue(browser.client().shouldOverrideUrlLoading(webView, "intent://open?link=https://store.test/details?id%3Dapp.test#Intent;end"));
        assertEquals("https://store.test/details?id=app.test", shadowOf(browser.activity).getNextStartedActivity().getDataString());
        assertEquals("about:blank", webView.getUrl());

        // An intent link without an #Intent fragment is still kept from the WebView.
        assertTrue(browser.client().shouldOverrideUrlLoading(webView, "intent://no-fragment?x=1"));
        // From here, starting an activity fails when nothing resolves, so the typed market link
        // gets the not-found toast instead of loading.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        browser.type("market://details?id=app.test");
        assertEquals("Suitable app not found to open link", Browser.toast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("about:blank", webView.getUrl());
    }
}
