package com.meldatia.app.izoompro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric stands in for Android and its WebView shadow for the page
 * engine, so no page renders. Launches MainActivity as the launcher does, or with a VIEW intent for
 * the URL given, accepts the privacy terms of the first start, plays the engine's part of the page
 * load, prints what the toolbar shows and writes a screenshot of the window to target/screenshot.png.
 * It drives the app through the tests' helper, Browser.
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
        Browser browser = new Browser(url.isEmpty() ? Browser.launcher() : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        AlertDialog terms = Browser.dialog();
        if (terms != null && terms.isShowing()) {
            System.out.println("First start: " + shadowOf(terms).getTitle() + ", ACCEPT");
            browser.click(terms, DialogInterface.BUTTON_POSITIVE);
        }

        // The engine's part: the page loads, its address standing for its title.
        browser.pageLoads();
        System.out.println("Title: " + browser.title().getText());
        System.out.println("Address: " + browser.address().getText());
        System.out.println("Page loaded: " + browser.webView().getUrl());

        View window = browser.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target", "screenshot.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
