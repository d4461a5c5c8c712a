/*
 * Builds a MainActivity under Robolectric and gives tests one handle on it. A Browser wraps the
 * activity controller, finds the app's views by id, and acts as the user by clicking dialog
 * buttons, list rows, the title, the address field and the overflow popup. Each of these user
 * actions ends by running the main looper's queued tasks, so work the app posts is done before the
 * test asserts. The page engine is played in two ways: by calling the shown tab's WebViewClient
 * and WebChromeClient in the order a load takes, or by swapping the WebView's provider field for a
 * proxy that answers one named call. exitStatus intercepts System.exit, so a test can read the
 * status without the JVM ending.
 */
package com.meldatia.app.izoompro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the browser, acts as its user, and plays the page engine. */
class Browser {

    /**
     * Kept so tests can drive later lifecycle steps, such as pause and stop, after setup.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Browser(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // first-start dialog and the first tab exist once the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The launcher's start, with the privacy terms accepted. */
    static Browser start() {
        // Precondition: a preference store without the accepted terms, so this launch shows the
        // terms dialog and it is the latest alert dialog.
        Browser browser = new Browser(launcher());
        browser.click(dialog(), DialogInterface.BUTTON_POSITIVE);
        return browser;
    }

    static SharedPreferences prefs() {
        // The same default store the app reads and writes, so tests can seed keys such as
        // BOOKMARKS before launching or inspect them afterwards.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // Runs the tasks due on the main looper's queue; dialogs, loads and toasts that the app
        // posts only appear after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // The latest alert dialog created in this test, whether or not it is still showing, or
        // null when none was shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String toast() {
        // Only the newest toast's text is returned; ShadowToast.shownToastCount() counts all of
        // them.
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void setText(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    void click(AlertDialog dialog, int button) {
        // The button's listener runs synchronously, then idle() lets any dialog or load it posts
        // appear before the caller looks for it.
        dialog.getButton(button).performClick();
        idle();
    }

    void clickItem(AlertDialog dialog, int index) {
        // The shadow clicks the row as the dialog's list would, so plain item listeners and tick
        // boxes both respond; idle() then runs what they post.
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    <T extends View> T view(int id) {
        // The generic return lets callers assign to the view type they expect; a wrong type fails
        // with a ClassCastException at the caller's assignment.
        return activity.findViewById(id);
    }

    /** The resource that the image view of that id shows. */
    int icon(int id) {
        // Reads which resource id the drawable was created from, so tests can compare it with
        // R.drawable constants.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    TextView title() {
        return view(R.id.txtTitle);
    }

    AutoCompleteTextView address() {
        return view(R.id.txtUrl);
    }

    ViewGroup tabs() {
        return view(R.id.layoutWeb);
    }

    /** A title tap, the text typed in the address field, then the keyboard's action. */
    void type(String text) {
        // The title tap is what brings up the address field; the text is then submitted through
        // the search action on the field's editor listener.
        title().performClick();
        address().setText(text);
        address().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** A tap on a row of the overflow menu: 0 Bookmarks, 1 History, 2 Print, 3 Share, 4 Settings. */
    void menu(int row) {
        tap(R.id.listPopupMenu, row);
    }

    /** A tap on the menu's icon grid: 0 close, 1 back, 2 refresh, 3 forward, 4 exit. */
    void grid(int cell) {
        tap(R.id.gridActionBar, cell);
    }

    private void tap(int list, int item) {
        // Opens the popup that holds both the menu list and the icon grid; the handler is called
        // directly with a null view.
        activity.imgOverflowClicked(null);
        ((AbsListView) view(list)).performItemClick(null, item, 0);
        idle();
    }

    /** The WebView of the tab on show. */
    WebView webView() {
        // Tabs are children of layoutWeb, and the first VISIBLE one is taken as shown; null means
        // no tab is visible.
        for (int n = 0; n < tabs().getChildCount(); n++) {
            View tab = tabs().getChildAt(n);
            if (tab.getVisibility() == View.VISIBLE) return tab.findViewById(R.id.webView);
        }
        return null;
    }

    WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(webView()).getWebChromeClient();
    }

    /** The engine's part of a page load that ends well. */
    void pageLoads() {
        // The calls follow a real load: start, half progress, title, full progress, finish. The
        // title comes from the shadow WebView, and idle() runs what the callbacks post.
        WebView webView = webView();
        client().onPageStarted(webView, webView.getUrl(), null);
        chrome().onProgressChanged(webView, 50);
        chrome().onReceivedTitle(webView, webView.getTitle());
        chrome().onProgressChanged(webView, 100);
        client().onPageFinished(webView, webView.getUrl());
        idle();
    }

    /** Has the tab's engine answer the named call with the value; returns each call's arguments. */
    List<Object[]> engineAnswers(final String call, final Object answer) {
        WebView webView = webView();
        // mProvider is the WebView's private engine object, and the proxy takes its place. Each
        // call goes through the InvocationHandler below.
        final Object engine = ReflectionHelpers.getField(webView, "mProvider");
        final List<Object[]> calls = new ArrayList<Object[]>();
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(engine.getClass().getClassLoader(),
                new Class[] { WebViewProvider.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Other calls pass through to the saved engine, so the WebView behaves as
                        // before apart from the named method. Overloads are not told apart, since
                        // only the name is compared.
                        if (!method.getName().equals(call)) return method.invoke(engine, args);
                        // The list is handed to the caller and grows each time the WebView makes
                        // the call, so a test reads it after acting.
                        calls.add(args);
                        return answer;
                    }
                }));
        return calls;
    }

    /** The status that the action passed to System.exit, or -1 when it ended nothing. */
    static int exitStatus(Runnable action) {
        // A one-element array lets the anonymous manager write the status; -1 stays when the
        // action never calls System.exit.
        final int[] status = { -1 };
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only exit is intercepted and the app's other
            // operations run as without a manager.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                // Records the status and then throws, so System.exit never reaches the runtime and
                // the exception unwinds out of the action.
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        // The SecurityException from the exit is swallowed; any other exception still propagates,
        // after the manager is removed.
        try {
            action.run();
        } catch (SecurityException e) {
        } finally {
            // Removed in finally, so later tests run with no manager even when the action throws.
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
