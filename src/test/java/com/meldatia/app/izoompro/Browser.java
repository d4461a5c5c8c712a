package com.meldatia.app.izoompro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the browser from an intent as Android does, accepts the privacy terms as a
 * user does, and plays the page engine through the clients that the app registered on the tab's
 * WebView.
 */
class Browser {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Browser(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The launcher's start, with the privacy terms accepted. */
    static Browser start() {
        Browser browser = new Browser(launcher());
        browser.click(dialog(), DialogInterface.BUTTON_POSITIVE);
        return browser;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    void clickItem(AlertDialog dialog, int index) {
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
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

    /** The WebView of the tab on show. */
    WebView webView() {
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
        WebView webView = webView();
        client().onPageStarted(webView, webView.getUrl(), null);
        chrome().onProgressChanged(webView, 50);
        chrome().onReceivedTitle(webView, webView.getTitle());
        chrome().onProgressChanged(webView, 100);
        client().onPageFinished(webView, webView.getUrl());
        idle();
    }

    /** The status that the action passed to System.exit, or -1 when it ended nothing. */
    static int exitStatus(Runnable action) {
        final int[] status = { -1 };
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
