package com.meldatia.app.izoompro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric stands in for Android and its WebView shadow for the page
 * engine, so no page renders. Launches MainActivity as the launcher does, or with a VIEW intent for
 * the URL given, accepts the privacy terms of the first start, plays the engine's part of the page
 * load, prints what the toolbar shows and writes a screenshot of the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.url", args.length > 0 ? args[0].trim() : "");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String url = System.getProperty("start.url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        if (terms != null && terms.isShowing()) {
            System.out.println("First start: " + shadowOf(terms).getTitle() + ", ACCEPT");
            terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The engine's part: the page loads, its address standing for its title.
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        client.onPageStarted(webView, webView.getUrl(), null);
        chrome.onReceivedTitle(webView, webView.getTitle());
        chrome.onProgressChanged(webView, 100);
        client.onPageFinished(webView, webView.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.txtTitle)).getText());
        System.out.println("Address: " + ((TextView) activity.findViewById(R.id.txtUrl)).getText());
        System.out.println("Page loaded: " + webView.getUrl());

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target", "screenshot.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
