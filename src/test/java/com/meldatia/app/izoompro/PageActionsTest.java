/*
 * Checks what MainActivity does with page content: the long-press menu and its items, downloads,
 * saving data-URL images, the file chooser, print and share, full-screen video and the more-apps
 * entry. The engine's part is played with shadow WebView hit tests and listeners. Where the shadow
 * lacks a call, proxies stand in: Browser.engineAnswers replaces one WebView's provider, and a
 * proxy placed in WebViewFactory's static field parses file chooser results. Outcomes are read
 * from the clipboard, started intents and their extras, the shadow download manager and toasts.
 */
package com.meldatia.app.izoompro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Pair;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import static android.webkit.WebView.HitTestResult.EMAIL_TYPE;
import static android.webkit.WebView.HitTestResult.IMAGE_TYPE;
import static android.webkit.WebView.HitTestResult.PHONE_TYPE;
import static android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE;
import static android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {

    /**
     * The permission the download path asks for before it enqueues.
     */
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** A long press on the page, the engine's hit test given: the titles of the menu shown. */
    static String[] longPress(Browser browser, int type, String extra) {
        // The latest dialog before the press shows whether the press opened a menu; if no new one
        // appears, an empty array comes back.
        Dialog before = ShadowDialog.getLatestDialog();
        // Sets what the WebView reports under the finger: the type picks the menu, and extra holds
        // the URL, mail address or number.
        shadowOf(browser.webView()).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        browser.webView().showContextMenu();
        Browser.idle();
        if (ShadowDialog.getLatestDialog() == before) return new String[0];
        ListAdapter items = Browser.dialog().getListView().getAdapter();
        String[] titles = new String[items.getCount()];
        // Menu rows are MenuItems, and their titles are read in adapter order.
        for (int n = 0; n < titles.length; n++) titles[n] = ((MenuItem) items.getItem(n)).getTitle().toString();
        return titles;
    }

    /** A long press, then a tap on the menu's item. */
    static void longPress(Browser browser, int type, String extra, int item) {
        longPress(browser, type, extra);
        browser.clickItem(Browser.dialog(), item);
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Text of the first item of the primary clip; with nothing copied, getPrimaryClip() gives
        // null and this throws.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static Intent started(Browser browser) {
        return shadowOf(browser.activity).getNextStartedActivity();
    }

    static String shared(Browser browser) {
        // Shares start a chooser, so the shared text sits in the inner intent held under
        // EXTRA_INTENT.
        return ((Intent) started(browser).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    static ShadowDownloadManager.ShadowRequest download(Browser browser, int id) {
        // The shadow manager numbers requests from 0 in the order they are enqueued.
        return shadowOf(shadowOf((DownloadManager) browser.activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
    }

    @Test
    public void longPressMenuFitsWhatIsUnderTheFinger() {
        Browser browser = Browser.start();
        // An image gives two rows, a link four, an image inside a link six, and a mail address or
        // phone number two each.
        assertArrayEquals(new String[] { "Download Image", "Copy Image Address" }, longPress(browser, IMAGE_TYPE, "http://a.test/i.png"));
        assertArrayEquals(new String[] { "Open Link", "Open in New Tab", "Copy Link", "Share Link" }, longPress(browser, SRC_ANCHOR_TYPE, "http://a.test/"));
        assertEquals(6, longPress(browser, SRC_IMAGE_ANCHOR_TYPE, "http://a.test/i.png").length);
        assertArrayEquals(new String[] { "Copy Mail Address", "Send Mail" }, longPress(browser, EMAIL_TYPE, "me@a.test"));
        assertArrayEquals(new String[] { "Copy Phone Number", "Dial Phone Number" }, longPress(browser, PHONE_TYPE, "5551234"));
        // A link hit with no URL shows no menu at all.
        assertEquals(0, longPress(browser, SRC_ANCHOR_TYPE, null).length);
    }

    @Test
    public void contextItemsCopyOpenShareMailAndDial() {
        Browser browser = Browser.start();
        String link = "http://link.test/";
        // Link menu indexes: 0 open, 1 open in new tab, 2 copy, 3 share.
        longPress(browser, SRC_ANCHOR_TYPE, link, 2);
        assertEquals(link, clipboard());
        longPress(browser, SRC_ANCHOR_TYPE, link, 3);
        assertEquals(link, shared(browser));
        longPress(browser, SRC_ANCHOR_TYPE, link, 1);
        assertEquals(2, browser.tabs().getChildCount());
        assertEquals(link, browser.webView().getUrl());
        longPress(browser, SRC_ANCHOR_TYPE, "http://other.test/", 0);
        assertEquals("http://other.test/", browser.webView().getUrl());
        // Item 1 on a mail address starts a mailto: intent.
        longPress(browser, EMAIL_TYPE, "me@a.test", 1);
        assertEquals("mailto:me@a.test", started(browser).getDataString());
        // Item 1 on a number starts a dial with the tel: URI rather than placing a call.
        longPress(browser, PHONE_TYPE, "5551234", 1);
        Intent dial = started(browser);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void pageDownloadWaitsForStoragePermissionThenEnqueues() {
        Browser browser = Browser.start();
        DownloadListener page = shadowOf(browser.webView()).getDownloadListener();
        // Storage is not granted, so the download is held and the app asks for the permission with
        // request code 101.
        page.onDownloadStart("http://files.test/report.pdf", "TestAgent", "attachment; filename=report.pdf", "application/pdf", 10);
        ShadowActivity.PermissionsRequest asked = shadowOf(browser.activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertArrayEquals(new String[] { STORAGE }, asked.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Answering 101 with result 0, PERMISSION_GRANTED, runs the held download.
        browser.activity.onRequestPermissionsResult(101, asked.requestedPermissions, new int[] { 0 });
        assertEquals(Uri.parse("http://files.test/report.pdf"), download(browser, 0).getUri());
        assertEquals("Downloading report.pdf", Browser.toast());

        // Once granted, a second download is enqueued at once. Its title comes from the content
        // disposition, and its headers carry the URL's cookie first and then the user agent.
        CookieManager.getInstance().setCookie("http://files.test/", "sid=7");
        page.onDownloadStart("http://files.test/get?id=2", "TestAgent", "attachment; filename=data.csv", "text/csv", 10);
        ShadowDownloadManager.ShadowRequest request = download(browser, 1);
        assertEquals("data.csv", request.getTitle().toString());
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertEquals("sid=7", headers.get(0).second);
        assertEquals("TestAgent", headers.get(1).second);
        assertEquals("Downloading File", Browser.toast());
    }

    @Test
    public void downloadImageOfDataUrlWritesDecodedBytesToPickedDocumentUnderAGuessedName() {
        // Granted up front, so no permission request comes between the tap and the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Browser browser = Browser.start();
        // Download Image on a data URL opens a create-document picker with code 121. The picker's
        // type is the URL's MIME type, and its name is built from it: image/png gives image.png.
        longPress(browser, IMAGE_TYPE, "data:image/png;base64,AAEC", 0);
        ShadowActivity.IntentForResult pick = shadowOf(browser.activity).getNextStartedActivityForResult();
        assertEquals(121, pick.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("image/png", pick.intent.getType());
        assertEquals("image.png", pick.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri document = Uri.parse("content://documents.test/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The picked document receives the decoded payload of the data URL, as the assertion
        // spells out.
        shadowOf(browser.activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(browser.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new byte[] { 0, 1, 2 }, written.toByteArray());

        // For text/plain the suggested name falls back to unknown.dat.
        longPress(browser, IMAGE_TYPE, "data:text/plain;base64,AA", 0);
        assertEquals("unknown.dat", shadowOf(browser.activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        // Each of : \ / * " ? | < > ' becomes an underscore, and the extension is kept.
        assertEquals("a_b_c_d_e_f_g_h_i_j_.pdf", MainActivity.sanitizeFileName("a:b\\c/d*e\"f?g|h<i>j'.pdf"));
    }

    @Test
    public void fileInputGetsThePickedFileOrNullWhenCancelled() {
        // The engine's part: it reads the chooser's answer.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", proxy(WebViewFactoryProvider.class, new InvocationHandler() {
            @Override
            public Object invoke(Object engine, Method method, Object[] args) {
                // getStatics returns a proxy with this same handler, so the statics' call that
                // parses the chooser result lands in the line below with the result code and data
                // intent as arguments.
                if (method.getName().equals("getStatics")) return proxy(WebViewFactoryProvider.Statics.class, this);
                // RESULT_OK gives the single URI from the data intent; any other code gives null.
                return (Integer) args[0] == Activity.RESULT_OK ? new Uri[] { ((Intent) args[1]).getData() } : null;
            }
        }));
        // The factory proxy is static, so finally clears it for later tests.
        try {
            Browser browser = Browser.start();
            final Object[] answer = new Object[1];
            ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
                @Override
                public void onReceiveValue(Uri[] files) {
                    answer[0] = files;
                }
            };
            Uri file = Uri.parse("content://files.test/1");
            // A true return tells the engine the app will answer the callback, and the app starts
            // the chooser with request code 201.
            assertTrue(browser.chrome().onShowFileChooser(browser.webView(), page, chooser()));
            ShadowActivity.IntentForResult request = shadowOf(browser.activity).getNextStartedActivityForResult();
            assertEquals(201, request.requestCode);
            shadowOf(browser.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
            assertArrayEquals(new Uri[] { file }, (Uri[]) answer[0]);

            browser.chrome().onShowFileChooser(browser.webView(), page, chooser());
            request = shadowOf(browser.activity).getNextStartedActivityForResult();
            // A cancelled chooser hands null to the page's callback.
            shadowOf(browser.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            assertNull(answer[0]);
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, handler);
    }

    /**
     * Parameters for opening one file of any type; createIntent is the intent the app starts.
     */
    static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] { "*/*" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test
    public void printAndShareThePageOrSayNothingOnBlankPage() {
        Browser browser = Browser.start();
        // On the blank startup page, print and share each refuse with a toast.
        browser.menu(2);
        assertEquals("Nothing to print!", Browser.toast());
        browser.menu(3);
        assertEquals("Nothing to share!", Browser.toast());

        browser.type("http://page.test/");
        // The provider answers null and records each print call; its first argument is the
        // document name, the URL followed by Print.
        List<Object[]> printed = browser.engineAnswers("createPrintDocumentAdapter", null);
        browser.menu(2);
        assertEquals("http://page.test/ Print", printed.get(0)[0]);
        // Still two toasts, so printing a loaded page raises none.
        assertEquals(2, ShadowToast.shownToastCount());
        browser.menu(3);
        assertEquals("http://page.test/", shared(browser));
    }

    /**
     * Counts onCustomViewHidden calls per slot, so the test can tell which video was told to hide.
     */
    static WebChromeClient.CustomViewCallback callback(final int[] hidden, final int index) {
        return new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[index]++;
            }
        };
    }

    @Test
    public void pageVideoFillsTheWindowRefusesASecondAndBackPageOrStopHideIt() {
        Browser browser = Browser.start();
        View video = new View(browser.activity);
        int[] hidden = new int[2];
        // The video is wrapped in a container that is added straight to the decor view, above the
        // app's layout.
        browser.chrome().onShowCustomView(video, callback(hidden, 0));
        ViewGroup container = (ViewGroup) video.getParent();
        View decor = browser.activity.getWindow().getDecorView();
        assertSame(decor, container.getParent());
        // The container consumes touches, so they do not reach the page beneath it.
        assertTrue(container.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        // The navigation bar is hidden while the video shows.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // A second video while one shows is refused at once: its own callback fires, and the first
        // one's does not.
        browser.chrome().onShowCustomView(new View(browser.activity), callback(hidden, 1));
        assertArrayEquals(new int[] { 0, 1 }, hidden);

        // A configuration change first sizes the container to the screen width, then a posted step
        // sets it back to MATCH_PARENT.
        browser.activity.onConfigurationChanged(new Configuration(browser.activity.getResources().getConfiguration()));
        assertEquals(browser.activity.getResources().getDisplayMetrics().widthPixels, container.getLayoutParams().width);
        Browser.idle();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
        // Back hides the video, removing the container and firing the first slot's callback.
        browser.activity.onBackPressed();
        assertNull(container.getParent());

        browser.chrome().onShowCustomView(video = new View(browser.activity), callback(hidden, 0));
        container = (ViewGroup) video.getParent();
        // onHideCustomView likewise removes the container and clears every system UI flag.
        browser.chrome().onHideCustomView();
        assertNull(container.getParent());
        assertEquals(0, decor.getSystemUiVisibility());
        // Stopping the activity also hides a showing video. Back, hide and stop each fired slot 0
        // once, so it reaches 3.
        browser.chrome().onShowCustomView(video = new View(browser.activity), callback(hidden, 0));
        browser.controller.pause().stop();
        assertNull(((View) video.getParent()).getParent());
        assertEquals(3, hidden[0]);
    }

    @Test
    public void moreAppsOpensTheStoreOrSaysItCannot() {
        Browser browser = Browser.start();
        // More apps is the popup menu layout's last child. It opens R.string.more_url in the store
        // package.
        ViewGroup menu = browser.view(R.id.layoutPopupMenu);
        View more = menu.getChildAt(menu.getChildCount() - 1);
        more.performClick();
        Intent store = started(browser);
        assertEquals(browser.activity.getString(R.string.more_url), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // From here, starting an activity fails when nothing resolves, so the same tap toasts
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        more.performClick();
        assertEquals("Unable to connect to Google Play!", Browser.toast());
    }
}
