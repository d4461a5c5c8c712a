/*
 * A tabbed browser screen built on WebView. Each tab is a SwipeRefreshLayout holding a WebView,
 * kept as a child of webContainer, and the webView and currentTab fields point at the selected
 * tab, so most methods act on that tab only. Addresses that are typed, picked from suggestions,
 * bookmarks or history, or received through an intent go through loadUrl, which sorts them into
 * blank page, full URL, bare host or search term. The per-tab WebChromeClient and WebViewClient
 * feed progress, titles, favicons, file choosers, popups and fullscreen video back into the shared
 * toolbar, history list and favicon cache. History and suggestions persist as joined strings in
 * SharedPreferences. Private mode, read in onCreate, skips that persistence and wipes cookies and
 * storage.
 */
package com.meldatia.app.izoompro;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;

import app.ui.ClipboardHelper;
import app.ui.HistoryAdapter;
import app.ui.HistoryEntry;
import app.ui.IconGridAdapter;
import app.ui.PopupMenuAdapter;
import app.ui.PrivacyDialog;
import app.ui.StampedText;

/**
 * Lint's new-API check is suppressed for the whole class. Version-dependent calls that are guarded
 * test Build.VERSION.SDK_INT at the call site, as in printPage, onCreate, hideSystemUi and
 * checkStoragePermission.
 */
@SuppressLint("NewApi")
public class MainActivity extends ScreenKeepAliveActivity {

    /**
     * Context menu commands. addContextItem binds one of these to each menu item, and
     * handleContextAction switches on it; the three plain copy variants share one branch.
     */
    enum ContextAction { CTX_OPEN, CTX_OPEN_TAB, CTX_DOWNLOAD, CTX_SHARE, CTX_MAIL, CTX_PHONE, CTX_COPY, CTX_COPY_MAIL, CTX_COPY_PHONE, CTX_COPY_IMAGE; }

    /**
     * Static, so every instance shares it. onCreate sets it from the IS_PRIVATE_MODE preference,
     * and the settings result handler restarts the activity when that preference no longer matches
     * it.
     */
    public static boolean privateMode = false;
    private static MainActivity instance = null;
    Context context = this;
    /**
     * The selected tab's layout; showRefreshing and hideRefreshing drive its spinner, so it must
     * be set before any page starts loading, which the first newTab call in onCreate ensures.
     */
    SwipeRefreshLayout currentTab;
    private AlertDialog historyDialog;
    SharedPreferences prefs;
    AlertDialog tabsDialog;
    Timer timer = new Timer();
    private View toolbarLayout;
    private ListView popupMenuList;
    private View popupLayout;
    private View popupMenuContainer;
    private GridView actionBarGrid;
    private RelativeLayout webContainer;
    private ImageView faviconView;
    private ImageView tabsIcon;
    private TextView titleView;
    private EditText dummyFocusField;
    private AutoCompleteTextView urlInput;
    private BookmarkManager bookmarkManager;
    /**
     * Measured toolbar height, set in the first global layout pass with a 48 dp fallback;
     * setToolbarOffset uses it both as the hide distance and as the web container's top margin.
     */
    private int toolbarHeight;
    private int screenWidth;    // stored screen dimensions
    private int screenHeight;
    private int minDimension;
    private int maxDimension;
    /**
     * Scale factor from the ZOOM preference, e.g. "125" gives 1.25; it is applied to the WebView
     * and used by updatePadding to size the container padding.
     */
    private float zoomScale;
    /**
     * Last address handed to the WebView by loadUrl or goBack, also seeded in onCreate from an
     * incoming intent; title and favicon code read it to tell whether the page is blank.
     */
    private String currentUrl;
    private Bitmap favicon;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Pending answer for a page's file input. It stays set from onShowFileChooser until
     * onActivityResult with request code 201 delivers the pick, and only one is held at a time.
     */
    private ValueCallback filePathCallback;
    TouchBlockerLayout fullscreenContainer;
    private WebView webView;
    private WebChromeClient chromeClient;
    /**
     * URL waiting to be downloaded or saved. It survives a storage permission request so
     * onRequestPermissionsResult can resume it, and a data: URL here selects the document picker
     * path instead of DownloadManager.
     */
    private String pendingDownloadUrl = null;
    private int tabCounter = 0;
    /**
     * Child index of the selected tab inside webContainer; -1 until the first tab is selected.
     */
    private int currentTabIndex = -1;
    private boolean autoHideAddressBar;
    /**
     * True between the first scroll event of a burst and the delayed check that evaluates it; see
     * setupScrollListener.
     */
    private boolean scrollPending = false;
    /**
     * Scroll position recorded at the start of the current burst; updateToolbarOnScroll measures
     * the scroll distance from it.
     */
    private int scrollStartY = 0;

    /**
     * Next id for a context menu item; onCreateContextMenu resets it to 100, so each menu numbers
     * its items from 100.
     */
    private int menuIdCounter = 100;

    /**
     * Request code for the storage permission request made in checkStoragePermission.
     */
    final int permissionRequestCode = 101;

    /**
     * HistoryEntry items; saveHistory inserts new pages at the front and writes the list joined by
     * newlines under the HISTORY preference, and loadHistory parses it back.
     */
    private ArrayList historyList = new ArrayList();
    /**
     * Set by the first back press that would exit; a second press while it is true exits, and a
     * delayed runnable clears it after 2000 ms.
     */
    boolean backPressedOnce = false;
    /**
     * StampedText items, newest first, persisted joined by historyDelimiter under the SUGGESTIONS
     * preference.
     */
    ArrayList suggestionList = new ArrayList();
    /**
     * Separator between stored suggestions. loadSuggestions passes it to String.split, which reads
     * it as a regular expression, and none of its characters is special there.
     */
    final String historyDelimiter = "<!DELIM!>";

    public MainActivity() {

        instance = this;
    }


    /**
     * Makes the tab at index visible: shows its layout, resumes its WebView timers, copies its
     * title and URL into the toolbar and points currentTab and webView at it. Every other tab is
     * hidden with GONE and has pauseTimers called. The tab counter icon is refreshed first.
     */
    private void selectTab(int index) {

        currentTabIndex = index;

        //Update tabs icon
        int count = getTabCount();
        // Picks a drawable by name from the tab count: 3 tabs give ic_tabs_3, and 10 or more share
        // ic_tabs_9_plus. getIdentifier returns 0 when no drawable has that name.
        String resname = "ic_tabs_" + (count > 9 ? "9_plus" : count);
        int icid = getResources().getIdentifier(resname, "drawable", getPackageName());
        tabsIcon.setImageResource(icid);

        for (int n=0; n < webContainer.getChildCount(); n++) {

            SwipeRefreshLayout tab = getTabLayout(n);
            WebView targetWebView = getTabWebView(n);

            if (n == index) {

                showViews(tab);
                targetWebView.resumeTimers();


                String url = targetWebView.getUrl();

               	// A blank or about:blank URL shows the hint text instead of the page title.
               	titleView.setText(isBlankUrl(url) ? emptyUrlHint : targetWebView.getTitle());
                urlInput.setText(url);

                currentTab = tab;
                webView = targetWebView;

            } else {

                hideViews(tab);
                targetWebView.pauseTimers();

            }
        }
    }


    /**
     * Adds a tab at the end of webContainer and selects it. A null url marks a tab opened by the
     * page through onCreateWindow: configureWebView then gets popupTab true and nothing is loaded
     * here, because the opener fills the tab through the WebView transport.
     */
    private void newTab(String url) {

        SwipeRefreshLayout newTab = (SwipeRefreshLayout) View.inflate(context, R.layout.web_tab, null);
        webContainer.addView(newTab);

        // currentTab and webView must point at the new tab before configureWebView runs, because
        // that method configures whatever webView holds.
        currentTab = newTab;
        webView = newTab.findViewById(R.id.webView);

        configureWebView(url == null);
        // The new tab is the last child, so its index is the count minus one; with two tabs
        // already open it becomes index 2.
        selectTab(getTabCount() - 1);
        if (url != null) loadUrl(url);

        //Set the offset of WebView according to the address bar visibility
        setToolbarOffset(0, false);

        //Listen on refresh
        currentTab.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pull to refresh reloads whichever tab the webView field points at when the
                // gesture ends.
                if (webView != null) btnRefreshClicked(null);

            }
        });

    }


    private boolean emptyTabCreated;
    private View customView = null;
    /**
     * Shown in the title view whenever the current URL is blank.
     */
    private String emptyUrlHint = "Enter url or search term";
    /**
     * Last flags set by hideSystemUi for fullscreen video.
     */
    int systemUiFlags;


    /**
     * Shows or hides the status bar from the SHOW_STATUS_BAR preference, which defaults to hidden.
     * It is called at start-up, after settings return and when fullscreen video ends, so the
     * window goes back to the user's choice.
     */
    private void applyStatusBarVisibility() {

        boolean showStatusBar = prefs.getBoolean("SHOW_STATUS_BAR", false);

        if (showStatusBar) {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }

    }



    /**
     * Black backdrop that hosts fullscreen video. onTouchEvent returns true, so every touch its
     * child does not handle is consumed here and never reaches the browser views beneath it in the
     * decor view.
     */
    static class TouchBlockerLayout extends LinearLayout {
        public TouchBlockerLayout(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {

            return true;

        }
    }


    /**
     * Applies settings and listeners to the WebView currently held in webView; newTab calls it
     * once per tab. popupTab decides whether link clicks are also routed through loadUrl.
     */
    private void configureWebView(final boolean popupTab) {

    	//set web settings
        WebSettings webSettings = webView.getSettings();
        // A wide viewport plus overview mode lays pages out at desktop width and then zooms out so
        // the page fits the screen width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Multiple-window support makes the WebView call onCreateWindow below for links and
		// scripts that ask for a new window.
		webSettings.setSupportMultipleWindows(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		
		// Private mode disables cookies and caching, and wipes the history, cache, SSL choices and
		// stored form data left in this WebView. Out of it, cookies are accepted again.
		CookieManager.getInstance().setAcceptCookie(!privateMode);
		if (privateMode) {
			
			//Set cache mode to private mode
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			//Clear all history
			webView.clearHistory();
			webView.clearCache(true);
			webView.clearSslPreferences();
			webView.clearFormData();
			
			//Clear passwords			
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);

            try {

                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                WebStorage.getInstance().deleteAllData();

            } catch (Exception e) {

            }

		}

        // Long presses on this WebView open the menu built by onCreateContextMenu.
        registerForContextMenu(webView);
		
		// Zoom, text zoom and zoom controls come from preferences; the same method runs again when
		// the settings screen returns.
		applyWebSettings();
		
		webView.setDownloadListener(new DownloadListener() {


			@Override
			public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {

                try {

                    // Stored before the permission check, so a grant in onRequestPermissionsResult
                    // can resume it. That resume goes through startDownload, which builds a
                    // request without the cookie, user agent or MIME type set here.
                    pendingDownloadUrl = downloadUrl;
                    //Check permission - Android >= 6
                    if (!checkStoragePermission()) return;

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                    request.setMimeType(mimeType);
                    // The page's cookies and user agent are forwarded, so the DownloadManager
                    // request is sent with the same session as the WebView.
                    String cookies = CookieManager.getInstance().getCookie(downloadUrl);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    // URLUtil.guessFileName works from the URL, the Content-Disposition header and
                    // the MIME type. The same name is used for the notification title and for the
                    // file in the public Downloads folder.
                    request.setTitle(URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType));

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType));

                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);

                    showToast("Downloading File");

                } catch (Exception e) {

                    showToast("Unable to initiate download!");
                }

			}
		});


        chromeClient = new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {

                // if user takes action for a link, open it in a new tab
                newTab(null);

                // newTab(null) has just pointed webView at the new empty tab, and that WebView is
                // handed over through the transport. Sending the message lets the WebView load the
                // new window's content into it, and returning true reports that a window was
                // created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(webView);
                resultMsg.sendToTarget();

                return true;
            }


            // The orientation variant forwards to the two-argument one, so both paths share the
            // same fullscreen handling.
            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                onShowCustomView(view, callback);
            }


            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                super.onShowCustomView(view, callback);
                showCustomView(view, callback);

                // Immersive flags are applied after the video is attached, so the status and
                // navigation bars disappear while it plays.
                hideSystemUi();

            }


            @Override
            public void onHideCustomView() {

                super.onHideCustomView();

                // System bars are restored first, then hideCustomView removes the container and
                // reapplies the status bar preference.
                clearSystemUi();
                hideCustomView();

            }


            // Every progress step shows the loading icon. Only 100 counts as a finished load: it
            // marks the page loaded, clears the typing flag, stops the spinner, records history
            // and puts back the known favicon or the default icon.
            @Override
            public void onProgressChanged(WebView view, int progress) {

                faviconView.setImageResource(R.drawable.loading);

                if (progress == 100) {

                    pageLoaded = true;
                    urlFocused = false;

                	hideRefreshing();

                    //Add to history
                    saveHistory();

                    if (favicon == null) {

                    	faviconView.setImageResource(getDefaultFaviconRes());

                    } else {

                    		faviconView.setImageBitmap(favicon);

                    }
                }

            }


            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {

                super.onReceivedIcon(view, icon);

                if (icon != null) {

                    // A received icon replaces the current one and is written to disk, keyed by
                    // the host of currentUrl.
                    favicon = icon;
                    faviconView.setImageBitmap(icon);
                    saveFavicon();

                }
            }


            @Override
            public void onReceivedTitle(WebView view, String title) {

                super.onReceivedTitle(view, title);

                // Each new title switches the toolbar back from the URL field to the title view,
                // so the address bar leaves edit mode once a page names itself.
                titleView.setText(isBlankUrl(currentUrl) ? emptyUrlHint : title);

                showViews(titleView);
                hideViews(urlInput);

            }


            @Override	//used for <input type="file"> handling
            public boolean onShowFileChooser (WebView webView, ValueCallback filePathCallbackLocal, FileChooserParams fileChooserParams) {

                // A request still waiting is answered with null first, which cancels it for its
                // page, so at most one callback is held.
                if (MainActivity.this.filePathCallback != null) {

                    MainActivity.this.filePathCallback.onReceiveValue(null);
                    MainActivity.this.filePathCallback = null;

                }

                MainActivity.this.filePathCallback = filePathCallbackLocal;
                // createIntent builds a picker from the input's settings; request code 201 matches
                // the branch in onActivityResult that returns the pick.
                Intent fileChooserIntent = fileChooserParams.createIntent();

                try {

                    startActivityForResult(fileChooserIntent, 201);

                } catch (ActivityNotFoundException ex) {

                    // When no app can pick files the callback is dropped, and returning false
                    // hands the request to the WebView's default handling.
                    MainActivity.this.filePathCallback = null;
                    showToast("Unable to open File Chooser");

                    return false;

                }

                return true;

            }


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                // With BLOCK_JS_POPUPS on, cancel() plus returning true suppresses the dialog. The
                // same rule follows for confirm, which the script then reads as false, and prompt,
                // which it reads as null.
                if (prefs.getBoolean("BLOCK_JS_POPUPS", false)) {

                    result.cancel();
                    return true;
                }

                return super.onJsAlert(view, url, message, result);

            }


            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

                if (prefs.getBoolean("BLOCK_JS_POPUPS", false)) {

                    result.cancel();
                    return true;
                }

                return super.onJsConfirm(view, url, message, result);

            }


            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

                if (prefs.getBoolean("BLOCK_JS_POPUPS", false)) {

                    result.cancel();
                    return true;
                }

                return super.onJsPrompt(view, url, message, defaultValue, result);
                
            }

        };
        
		webView.setWebChromeClient(chromeClient);
		
        webView.setWebViewClient(new WebViewClient() {
        	
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

                hideRefreshing();

            }

			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

                showRefreshing();

            }

			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showToast("Err " + errorCode + ": There were errors loading page.");
		    	// A load error switches the toolbar to the editable URL field with the keyboard
		    	// open, so the address can be corrected.
		    	txtTitleClicked(null);
                hideRefreshing();

		    	if (favicon == null) faviconView.setImageResource(getDefaultFaviconRes());
		    }
			
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

				// The request-based overload forwards to the string one, so both callback versions
				// share one routing rule.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());

			}
			
			
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {


                if (handleExternalUrl(url)) {

                    return true;

                }

                // In tabs opened by the page the WebView navigates on its own. In other tabs the
                // URL also goes through loadUrl, which saves it as a suggestion and updates
                // currentUrl, the favicon and the address bar.
                if (!popupTab) loadUrl(url);

                return false;
				
		    }
        });


        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Any touch on the page clears urlFocused; returning false lets the WebView still
                // handle the touch.
                urlFocused = false;
                return false;

            }

        });

    }

    private boolean handleExternalUrl (String url) {
    		
    	//Intercept Play Store links
    	if (url.startsWith("intent://") || url.startsWith("market://")) {
    		
    		try {
                if (url.startsWith("intent://")) {

                    //Get the embedded url
                    int posStart = url.indexOf("=") + 1;
                    int posEnd = url.indexOf("#");
                    url = url.substring(posStart, posEnd).replace("%3D", "=");
                }

            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	if (url.startsWith("market://")) intent.setPackage("com.android.vending");
            	startActivity(intent);
                
			} catch (Exception e) {

                showToast("Suitable app not found to open link");

			}

            return true;

    	}
    	
    	return false;

    }



    /**
     * Rebuilds historyList from the HISTORY preference, one entry per line. Lines without a tab
     * are skipped, so an empty or partial line never becomes an entry. In private mode the list is
     * left untouched.
     */
    private void loadHistory() {

        if (privateMode) return;

        historyList.clear();

        String prefVal = prefs.getString("HISTORY", "");

        if (prefVal.isEmpty()) return;

        String items[] = prefVal.split("\\n");

        for (String item : items) {

            if (!item.contains("\t")) continue;

            historyList.add(new HistoryEntry(item));

        }

    }



    /**
     * Records the page the current tab shows. A URL already in the list is updated in place;
     * otherwise a new entry goes to the front. The whole list is rewritten to preferences each
     * time.
     */
    private void saveHistory() {

        if (privateMode) return;

        String url = webView.getUrl();

        if (isBlankUrl(url)) return;

        HistoryEntry entry = new HistoryEntry(url, webView.getTitle());

        // Matching uses URL.sameFile, so two URLs that differ only in their #fragment count as the
        // same page.
        HistoryEntry found = findHistoryEntry(url);

        if (found == null) {

            historyList.add(0, entry);

        } else {

            found.update(url, webView.getTitle());

        }

        savePref("HISTORY", TextUtils.join("\n", historyList));

    }


    /**
     * If java.net.URL cannot parse the page URL this returns null, so such pages are added as new
     * entries. An unparsable stored entry ends the search early the same way.
     */
    private HistoryEntry findHistoryEntry(String url) {
        try {
            
            URL pageUrl = new URL(url);
            
            for (Object item : historyList) {
                if (new URL(((HistoryEntry) item).url).sameFile(pageUrl)) return (HistoryEntry) item;
            }
        } catch (Exception e) {}
        
        return null;
    }

    /**
     * Private mode shows its own icon wherever no site favicon is known.
     */
    private int getDefaultFaviconRes() {

        return privateMode ? R.drawable.ic_incognito : R.drawable.ic_launcher_transparent;

    }



    /**
     * Reads the icon that saveFavicon cached for the URL's host. Dots become underscores, so host
     * a.b.c maps to favicons/a_b_c.png in the app's files directory. A parse or decode failure, or
     * a missing file, gives null.
     */
    private Bitmap loadFavicon (String url) {
    	
    	try {
    		
    			String host = new URL(url).getHost().replace('.', '_');
    			File iconFile = new File(new File(getFilesDir(), "favicons"), host + ".png");

    			if (iconFile.exists()) return BitmapFactory.decodeFile(iconFile.getAbsolutePath());
    			
    	} catch (Exception e) {}
    	
    	return null;
    	
    }



    /**
     * Menu items are identified by their drawable ids, which both the popup list and the action
     * bar grid pass in. Returns false only for an id not handled here.
     */
    private boolean onMenuAction (int itemId) {

    	switch(itemId) {
    	
    	case R.drawable.ic_bookmark:
    			btnBookmarksClicked(null);
    			return true;

    	case R.drawable.ic_history:
    			showHistoryDialog();
    			return true;

    	case R.drawable.ic_print:
    			// Printing and sharing need a loaded page, so a blank URL only shows a toast.
    			if (isBlankUrl(webView.getUrl())) {

                    showToast("Nothing to print!");

                } else {

                    printPage();

                }
    			return true;

    	case R.drawable.ic_share:
    			if (isBlankUrl(webView.getUrl())) {

                    showToast("Nothing to share!");
                    
                } else {
                	
                	// Shares the address bar text rather than the WebView's URL.
                	shareText(urlInput.getText().toString());
                	
                }
    			return true;

        case R.drawable.ic_refresh:
        		btnRefreshClicked(null);
        		return true;

        case R.drawable.ic_settings:
        		btnSettingsClicked(null);
        		return true;

        case R.drawable.ic_backward:
        		btnBackwardClicked(null);
        		return true;

        case R.drawable.ic_forward:
        		btnForwardClicked(null);
        		return true;
    			
   		case R.drawable.ic_exit:
   				finish();
   				// System.exit(0) ends the whole process right after finish(), the same exit path
   				// as a double back press.
   				System.exit(0);
   				return true;
   				
        case R.drawable.ic_close:
                closeTab(currentTabIndex);
                return true;

    		}

    	return false;
    }



    private void showHistoryDialog() {

        // The adapter is given the same historyList, so a tapped position indexes straight into
        // it.
        final HistoryAdapter adapter = new HistoryAdapter(context, historyList);

        historyDialog = new AlertDialog.Builder(context)

                .setIcon(R.drawable.ic_history)
                .setTitle("Browsing History")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemPosition) {

                        loadUrl(((HistoryEntry) historyList.get(itemPosition)).url);

                    }
                })

                .setPositiveButton("CLEAR\nTODAY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // CLEAR TODAY removes entries stamped since local midnight and restarts
                        // the activity. CLEAR ALL asks for confirmation before doing the same for
                        // everything.
                        clearBrowsingData(false);
                        showToast("Today's browsing history deleted.");


                    }
                })

                .setNeutralButton("CLEAR\nALL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        new AlertDialog.Builder(context)

                                .setIcon(R.drawable.ic_history)
                                .setTitle("Confirm Clear History")
                                .setMessage("Clearing History will delete all browsing history, cookies, cached images and form data." +
                                        "\n\nDo you wish to clear all browsing history?")

                                .setPositiveButton("CLEAR ALL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        clearBrowsingData(true);

                                    }
                                })

                                .setNegativeButton("CANCEL", null)
                                .show();
                    }
                })

                .setNegativeButton("CANCEL", null)
                .show();

    }



    private void showOverflowMenu() {

        showViews(popupLayout);

    }



    /**
     * Opens the system share chooser with plain text; if it cannot be started, only a toast is
     * shown.
     */
    private void shareText(String text) {
    	
    	try {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(shareIntent, "Share via"));

		} catch (Exception e) {

            showToast("Unable to share!");
			
		}
    	
    }

    /**
     * Adds one item with the next id from menuIdCounter. Its click listener keeps the action and
     * the hit test result, so the item acts on what was under the finger when the menu was built.
     */
    private void addContextItem(ContextMenu contextMenu, String title, final ContextAction action, final WebView.HitTestResult hitTestResult) {

        MenuItem menuItem = contextMenu.add(Menu.NONE, menuIdCounter++, Menu.NONE, title);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                handleContextAction(action, hitTestResult);
                return true;
            }
        });

    }



    /**
     * popupMenuItems and popupMenuIcons are parallel arrays: row i shows label i and, when tapped,
     * sends icon i to onMenuAction, so both arrays must keep the same order and length. The action
     * bar grid works the same way, with five icons in five columns. Both close the popup after
     * acting.
     */
    private void setupPopupMenu() {

        //Setup popup menu
        final String[] popupMenuItems = new String[] {

                "Bookmarks",
                "History",
                "Print Page",
                "Share ...",
                "Settings"};

        final int[] popupMenuIcons = new int[] {

                R.drawable.ic_bookmark,
                R.drawable.ic_history,
                R.drawable.ic_print,
                R.drawable.ic_share,
                R.drawable.ic_settings};

        PopupMenuAdapter popupListAdapter = new PopupMenuAdapter(context, popupMenuIcons, popupMenuItems, 0);

        popupMenuList.setAdapter(popupListAdapter);

        popupMenuList.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {

                onMenuAction(popupMenuIcons[itemPosition]);
                hidePopupMenu(null);

            }
        });


        //Setup action bar grid
        final int[] actionBarItems = new int[] {
                R.drawable.ic_close,
                R.drawable.ic_backward,
                R.drawable.ic_refresh,
                R.drawable.ic_forward,
                R.drawable.ic_exit};

        actionBarGrid.setNumColumns(5);
        IconGridAdapter actionBarIconAdapter = new IconGridAdapter(context, actionBarItems);
        actionBarGrid.setAdapter(actionBarIconAdapter);
        actionBarGrid.setOnItemClickListener(new GridView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {

                onMenuAction(actionBarItems[itemPosition]);
                hidePopupMenu(null);

            }

        });

    }

    /**
     * Only one custom view can be shown at a time, and a second request is refused straight away
     * through its callback. The view is added to the decor view so it covers the whole window.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {

        // if a view already exists then immediately terminate the new one
        if (customView != null) {

            callback.onCustomViewHidden();
            return;
        }

        FrameLayout activityRoot = (FrameLayout) getWindow().getDecorView();

        fullscreenContainer = new TouchBlockerLayout(context);

        fullscreenContainer.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        activityRoot.addView(fullscreenContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        customView = view;
        customViewCallback = callback;
        // FLAG_FULLSCREEN hides the status bar while the video shows; hideCustomView undoes it
        // through applyStatusBarVisibility.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Returns at once when no video is up, so onStop, onBackPressed and onHideCustomView can all
     * call it. The fields are cleared before the callback is told, so a new custom view can be
     * accepted as soon as the WebView reacts.
     */
    private void hideCustomView() {

    	if (customView == null) return;

        applyStatusBarVisibility();

        // Remove the custom view from its container.
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        decor.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;

     	customViewCallback.onCustomViewHidden();


    }



    //==============================================
    //	TAB click listeners
    //==============================================

    private String[] getTabTitles() {

        int tabCount = getTabCount();
        String[] titles = new String[tabCount];

        for (int n=0; n < tabCount; n++) {

            WebView webView = getTabWebView(n);
            // Empty titles fall back to the URL, or to <Blank Page> when the URL is blank, so the
            // tabs dialog never lists an empty row.
            String pageTitle = webView.getTitle().trim();

            if (pageTitle.isEmpty() || pageTitle.equals("about:blank")) {
                String url = webView.getUrl();
                if (isBlankUrl(url)) url = "<Blank Page>";
                pageTitle = url;
            }

            titles[n] = pageTitle;
        }

        return titles;
    }

    /**
     * Tab count and tab indexes come straight from webContainer's children. No separate tab list
     * is kept, so adding or removing a child is what opens or closes a tab.
     */
    private int getTabCount() {

        return webContainer.getChildCount();

    }


    private SwipeRefreshLayout getTabLayout(int index) {

        return (SwipeRefreshLayout) webContainer.getChildAt(index);

    }

    private WebView getTabWebView(int index) {

        SwipeRefreshLayout tab = getTabLayout(index);
        // The WebView is found by the R.id.webView id inside the tab's layout.
        return tab.findViewById(R.id.webView);

    }


    public void imgTabsClicked(View view) {

        showTabsDialog();

    }

    private void showTabsDialog() {
        // Lists tab titles with a close icon on each row, passing the current index to the
        // adapter. Closing a tab dismisses and rebuilds the dialog, because titles and indexes
        // shift after a removal.
        ActionListAdapter tabsAdapter = new ActionListAdapter(context,
                getTabTitles(), R.drawable.ic_close, currentTabIndex, new ActionListAdapter.OnActionSelectedListener() {
            @Override
            public void onActionSelected(int itemIndex) {

                closeTab(itemIndex);

                if (tabsDialog != null) {

                    tabsDialog.dismiss();
                    showTabsDialog();

                }

            }
        });

        tabsDialog = new AlertDialog.Builder(context)
            .setIcon(R.drawable.ic_tabs_gray)
            .setTitle("Select a Tab")
            .setAdapter(tabsAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    selectTab(which);
                }
            })
            .setPositiveButton("NEW TAB", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // NEW TAB opens about:blank in a new tab, which newTab also selects.
                    newTab("about:blank");

                }
            })

            .setNeutralButton("CLOSE ALL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    new AlertDialog.Builder(context)
                            .setIcon(R.drawable.ic_tabs)
                            .setTitle("Close All Tabs?")
                            .setMessage("Do you wish to close all tabs?")
                            .setPositiveButton("CLOSE ALL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Every WebView is destroyed before the layouts are removed,
                                    // then one blank tab is created, so at least one tab is always
                                    // left.
                                    for (int n = 0; n < getTabCount(); n++) getTabWebView(n).destroy();
                                    webContainer.removeAllViews();
                                    newTab("about:blank");

                                }
                            })
                            .setNegativeButton("CANCEL", null)
                            .show();
                }
            })

            .setNegativeButton("CANCEL", null)
            .show();
    }



    /**
     * With one tab left, that tab is kept, its history cleared and about:blank loaded. Otherwise
     * its WebView is destroyed, its layout removed and the first tab selected, whichever tab was
     * closed.
     */
    private void closeTab(int tabIndex){
        if (getTabCount() == 1) {
            webView.clearHistory();
            loadUrl("about:blank");
            currentTabIndex = 0;
        } else {
            getTabWebView(tabIndex).destroy();
            webContainer.removeViewAt(tabIndex);
            selectTab(0);
        }



    }

    /**
     * Set when the URL field gains focus; cleared by any touch on the page or by a finished load.
     */
    protected boolean urlFocused = false;
	/**
	 * Set true when a load reaches 100 percent.
	 */
	public boolean pageLoaded = false;
 	public Context activityContext = this;



    /**
     * Names data: images after their subtype: for data:image/png;base64,... the text from index 11
     * up to ;base64 is png, giving image.png. Other data: URLs give unknown.dat, as does an empty
     * guess for normal URLs; other names go through sanitizeFileName.
     */
    private String guessFileNameFor(String downloadUrl) {

        if (downloadUrl.startsWith("data:")) {

            //data:image/<filetype>;base64,<actual_data>
            if (downloadUrl.startsWith("data:image/")) {
                int cdDelimStart = 11;  //strlen("data:image/")
                int cdDelimEnd = downloadUrl.split(";base64")[0].length();
                String mimeType = downloadUrl.substring(cdDelimStart, cdDelimEnd);

                return "image." + mimeType;
            }
            return "unknown.dat";
        }

        String fileName = URLUtil.guessFileName(downloadUrl, null, null);
        if ((fileName==null)||(fileName.isEmpty())) return "unknown.dat"; else return sanitizeFileName(fileName);

    }

    /**
     * Downloads pendingDownloadUrl into the public Downloads folder. Without storage permission it
     * returns early and leaves the URL pending for onRequestPermissionsResult. Once the request is
     * built the URL is cleared, so a later permission result does not start it again.
     */
    private void startDownload() {

        //Check permission - Android >= 6
        if (!checkStoragePermission()) return;

        String srcFileStr = guessFileNameFor(pendingDownloadUrl);
        try {

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pendingDownloadUrl));
            pendingDownloadUrl = null;
            request.allowScanningByMediaScanner(); //add to gallery
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, srcFileStr);


            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(request);

            showToast("Downloading " + srcFileStr);

        } catch (Exception e) {

            showToast("Unable to download " + srcFileStr);

        }

    }

    private void handleContextAction(ContextAction action, WebView.HitTestResult hitTestResult) {

        // extra is the hit test payload: the link or image URL, the mail address or the phone
        // number. The copy actions differ only in the clipboard label.
        String extra = hitTestResult.getExtra();

        switch (action) {

            case CTX_COPY:
            case CTX_COPY_MAIL:
            case CTX_COPY_PHONE:

                new ClipboardHelper().copyToClipboard(context, "Text Copied", extra);

                break;

            case CTX_COPY_IMAGE:

                new ClipboardHelper().copyToClipboard(context, "Image Link Copied", extra);

                break;

            case CTX_DOWNLOAD:

                pendingDownloadUrl = extra;

                // DownloadManager only takes http and https URLs, so data: images are saved
                // through the document picker and decoded in onActivityResult.
                if (extra.startsWith("data:")) {

                    saveImage();

                } else {

                    startDownload();

                }

                break;

            case CTX_OPEN: loadUrl(extra); break;
            case CTX_OPEN_TAB: newTab(extra); break;
            case CTX_MAIL: {

                Uri emailUri = Uri.parse("mailto:" + extra);
                Intent emailIntent = new Intent(Intent.ACTION_VIEW, emailUri);
                startActivity(emailIntent);

                break;
            }

            case CTX_PHONE: {

                // A number without a tel: prefix gets one; ACTION_DIAL opens the dialler with the
                // number filled in but does not place the call.
                if (!extra.startsWith("tel:")) extra = "tel:" + extra;
                Uri callUri = Uri.parse(extra);
                Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
                startActivity(callIntent);

                break;
            }
            case CTX_SHARE:

                shareText(extra);
                break;

        }

    }

    /**
     * Builds the long-press menu from the selected tab's hit test. No result or no extra gives an
     * empty menu. SRC_IMAGE_ANCHOR_TYPE, an image inside a link, matches both the image block and
     * the link block, so it gets six items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        if (hitTestResult == null) return;
        if (hitTestResult.getExtra() == null) return;

        menuIdCounter = 100;

        int type = hitTestResult.getType();
        if ((type == WebView.HitTestResult.IMAGE_TYPE) || (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {

            addContextItem(menu, "Download Image", ContextAction.CTX_DOWNLOAD, hitTestResult);
            addContextItem(menu, "Copy Image Address", ContextAction.CTX_COPY_IMAGE, hitTestResult);
        }

        if ((type == WebView.HitTestResult.SRC_ANCHOR_TYPE) || (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {

            addContextItem(menu, "Open Link", ContextAction.CTX_OPEN, hitTestResult);
            addContextItem(menu, "Open in New Tab", ContextAction.CTX_OPEN_TAB, hitTestResult);
            addContextItem(menu, "Copy Link", ContextAction.CTX_COPY, hitTestResult);
            addContextItem(menu, "Share Link", ContextAction.CTX_SHARE, hitTestResult);

        }

        if (type == WebView.HitTestResult.EMAIL_TYPE) {

            addContextItem(menu, "Copy Mail Address", ContextAction.CTX_COPY_MAIL, hitTestResult);
            addContextItem(menu, "Send Mail", ContextAction.CTX_MAIL, hitTestResult);

        }

        if (type == WebView.HitTestResult.PHONE_TYPE) {

            addContextItem(menu, "Copy Phone Number", ContextAction.CTX_COPY_PHONE, hitTestResult);
            addContextItem(menu, "Dial Phone Number", ContextAction.CTX_PHONE, hitTestResult);

        }

    }

    /**
     * Back is handled in a fixed order: close the popup menu, leave URL editing, end fullscreen
     * video, go back in the tab's history when BACK_KEY_NAV allows it (default on), and only then
     * exit. Exiting needs a second press within 2000 ms, which the delayed runnable enforces by
     * clearing backPressedOnce.
     */
    @Override
    public void onBackPressed() {

        if (isVisibleView(popupLayout)) {

            hidePopupMenu(null);
            return;

        }
        //Toggle between url and title
        if (isVisibleView(urlInput)) {

            showViews(titleView);
            hideViews(urlInput);
            hideKeyboard();
            return;

        }

        if (isCustomViewShowing()) {

            hideCustomView();

        } else {

            //Check back key navigation setting
            if ((prefs.getBoolean("BACK_KEY_NAV", true)) && (webView.canGoBack())) {

                goBack();
                return;
            }

            //Go back twice to exit
            if (backPressedOnce) {
                finish();
                System.exit(0);
                return;
            }

            backPressedOnce = true;
            showToast("Please click BACK again to exit");

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation recalculates the zoom padding; updatePadding also refreshes screenWidth and
        // screenHeight, which the fullscreen resize below reads.
        updatePadding();

        if (isCustomViewShowing()) {

            TouchBlockerLayout container = fullscreenContainer;

            if (container != null) {

                //Fit the fullscreen view to the new screen size, then let it fill the parent again
                resizeViews(screenWidth, screenHeight, 0, container);

                fullscreenContainer.post(new Runnable() {
                    @Override
                    public void run() {

                        TouchBlockerLayout layout = fullscreenContainer;

                        if (layout != null) {

                            try {

                                // resizeViews treats 0 as keep the current size; MATCH_PARENT is
                                // -1, so it is applied.
                                resizeViews(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, layout);

                            } catch (Exception e) {}

                        }

                    }
                });

            }

        }

    }



    public void moreClicked(View view) {

        try {

            // Opens the more_url string resource in the store app's package; a missing app or bad
            // URL ends in a toast.
            Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.more_url)));
            moreAppsIntent.setPackage("com.android.vending");
            startActivity(moreAppsIntent);

        } catch (Exception e) {

            showToast("Unable to connect to Google Play!");

        }

    }



    /**
     * Printing needs KitKat. From Lollipop on, the print adapter takes the job name, which is the
     * page title plus " Print".
     */
    private void printPage() {
    	
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            showToast("Printing not available in your OS Version");
            return;
        }
		
        try {
        	
            String jobName = webView.getTitle() + " Print";
    		PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = null;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                printAdapter = webView.createPrintDocumentAdapter(jobName);
            else printAdapter = webView.createPrintDocumentAdapter();

    		if (printManager != null) printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
			
		} catch (Exception e) {

			showToast("Unable to invoke Printer!");		
			
		}

    }
	
	
	

	/**
	 * Moves url to the front of suggestionList with the current time, dropping an earlier copy
	 * compared case-insensitively, then persists the list and refreshes the dropdown. Nothing is
	 * stored in private mode or for a null or empty url.
	 */
	void saveSuggestion (String url) {

        if (privateMode) return;

		//Return if null or empty
		if (url == null) return;
		if (url.isEmpty()) return;

		//Remove if already exists in list
        for (int n = suggestionList.size() - 1; n >= 0; --n) {

            StampedText item = (StampedText) suggestionList.get(n);
            if (item.getText().equalsIgnoreCase(url)) {

                suggestionList.remove(n);
                break;
            }
        }
		
		//Add as first item
        suggestionList.add(0, new StampedText(System.currentTimeMillis(), url));
		
		//Save
		savePref("SUGGESTIONS", TextUtils.join(historyDelimiter, suggestionList));
		
		//Refresh adapter
		refreshSuggestions();
		
	}


	/**
	 * Gives the URL field a fresh ArrayAdapter of suggestion texts in list order, newest first, or
	 * no adapter when the list is empty. Picking a suggestion has already put its text into the
	 * field, so the field text is what gets loaded.
	 */
	void refreshSuggestions() {

        if (privateMode) return;

		if (suggestionList.isEmpty()) {
			
			//Empty the adaptor
			urlInput.setAdapter(null);
			return;
		}
		
		//List to array
        String[] suggestions = new String[suggestionList.size()];
        for(int i=0; i < suggestionList.size(); i++) {

            suggestions[i] = ((StampedText) suggestionList.get(i)).getText();
        }

        ArrayAdapter<String> urlAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, suggestions);
		urlInput.setAdapter(urlAdapter);
		
		urlInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition,
					long l) {
				
				loadUrl(urlInput.getText().toString());
				
			}
			
		});
	}

	
	
	
	/**
	 * Parses the SUGGESTIONS preference back into StampedText items. An empty string is skipped,
	 * because splitting it would yield one empty item.
	 */
	void loadSuggestions() {

        if (privateMode) return;

        //Load suggestions
        suggestionList.clear();
        String prefSuggestion = prefs.getString("SUGGESTIONS", "");

        if (!prefSuggestion.isEmpty()) {

            String[] items = prefSuggestion.split(historyDelimiter);

            for (String str : items) suggestionList.add(new StampedText(str));

        }

        refreshSuggestions();
    }


    /**
     * Sets the toolbar position from the scroll distance since the start of the current burst. The
     * toolbar shows when auto-hide is off, when the page is within one toolbar height of the top,
     * or when the content is no taller than the WebView. Otherwise scrolling down more than 10 px
     * hides it and scrolling up more than 10 px shows it; smaller moves leave it alone. From start
     * 500 to 530 the difference of 30 hides it.
     */
    private void updateToolbarOnScroll() {

        int currentScrollY = webView.getScrollY();
        int scrollDiff = currentScrollY - scrollStartY;
        boolean pageTooHigh = webView.getHeight() < webView.getContentHeight();

        if (!autoHideAddressBar || currentScrollY < toolbarHeight || !pageTooHigh) {

            setToolbarOffset(0, true);
            return;
        }

        if (scrollDiff > 10) {

            setToolbarOffset(-toolbarHeight, true);

        } else if (scrollDiff < -10) {

            setToolbarOffset(0, true);

        }

    }

	
	
	/**
	 * Moves the toolbar through its top margin and keeps the web container just below it. With
	 * toolbarHeight 144, offset -144 puts the toolbar at -144 and the web area at 0; offset 0 puts
	 * them at 0 and 144. It returns early when both margins already match, so repeated calls while
	 * scrolling start no new animation.
	 */
	private void setToolbarOffset (int menuOffset, boolean animate) {

        final RelativeLayout.LayoutParams menuBarLayout = (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
        final RelativeLayout.LayoutParams webLayout = (RelativeLayout.LayoutParams) webContainer.getLayoutParams();

        if ((menuBarLayout.topMargin == menuOffset) && (webLayout.topMargin == (toolbarHeight + menuOffset))) return;

        if (!animate) {

            menuBarLayout.topMargin = menuOffset;

            webLayout.topMargin = toolbarHeight + menuOffset;

            toolbarLayout.setLayoutParams(menuBarLayout);
            webContainer.setLayoutParams(webLayout);

            return;
        }

        toolbarLayout.clearAnimation();
        webContainer.clearAnimation();

        // The animation starts from the toolbar's current margin, so a reversal mid-way continues
        // from where it is. Each frame updates both margins and requests layout.
        ValueAnimator anim = ValueAnimator.ofInt(menuBarLayout.topMargin, menuOffset);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                int value = (Integer) valueAnimator.getAnimatedValue();
                menuBarLayout.topMargin = value;

                webLayout.topMargin = toolbarHeight + value;

                toolbarLayout.requestLayout();
                webContainer.requestLayout();

            }
        });

        anim.setDuration(500);
        anim.start();

    }

	private void showRefreshing() {

        // The isRefreshing checks avoid setting the spinner state again when it already matches.
        if (!currentTab.isRefreshing()) currentTab.setRefreshing(true);

    }

	private void hideRefreshing() {

        if (currentTab.isRefreshing()) currentTab.setRefreshing(false);

    }

	/**
	 * The previous history item is read before goBack, so the address bar and title change at
	 * once, before the WebView reports the new page.
	 */
	void goBack() {
		
	    if (webView.canGoBack()) {

            WebBackForwardList list = webView.copyBackForwardList();

            WebHistoryItem previous = list.getItemAtIndex(list.getCurrentIndex() - 1);

            currentUrl = previous.getUrl();

            urlInput.setText(currentUrl);
            titleView.setText(isBlankUrl(currentUrl) ? emptyUrlHint : previous.getTitle());

            webView.goBack();
	    }

	}



	void goForward() {
		
	    if (webView.canGoForward()) {

            webView.goForward();

            urlInput.setText(webView.getUrl());
            currentUrl = webView.getUrl();

	    }

	}



	/**
	 * Drops suggestions stamped at or after daystart. Iterating from the end keeps the indexes of
	 * unvisited items valid while removing. An emptied list is stored as an empty string, which
	 * loadSuggestions reads as no suggestions.
	 */
	void removeSuggestionsSince (long daystart) {
		
		if (suggestionList.isEmpty()) return;
		
		//Remove suggestions added since the given time
		for (int n=suggestionList.size() - 1; n >= 0; --n) {

            StampedText item = (StampedText) suggestionList.get(n);
			if (item.getTimestamp() >= daystart) suggestionList.remove(n);
		}
		
		//If emptied
		if (suggestionList.isEmpty()) {
			
			savePref("SUGGESTIONS", "");
			
		} else {
			
			//Save as suggestions again
			savePref("SUGGESTIONS", TextUtils.join(historyDelimiter, suggestionList));
		}
	}



    /**
     * With WEB_VOLUME_KEY_NAV on, volume keys scroll the current page by an eighth of the screen
     * height, e.g. 300 px on a 2400 px tall screen. Key down scrolls and key up scrolls by 0, but
     * both are consumed, so the system volume stays unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {

        //Check for steps
        int keyCode = keyEvent.getKeyCode();
        int dist = keyEvent.getAction() == KeyEvent.ACTION_DOWN ? screenHeight / 8 : 0;

        //Check preference settings for volume key setting
        if (prefs.getBoolean("WEB_VOLUME_KEY_NAV", false)) {

            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

                webView.scrollBy(0, dist);
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                webView.scrollBy(0, -dist);
                return true;
            }
        }

        return super.dispatchKeyEvent(keyEvent);

    }



    /**
     * Removes entries stamped at or after timestamp, then saveHistory records the current tab's
     * page again unless its URL is blank, before the list is stored.
     */
    private void removeHistorySince(long timestamp) {

        if (historyList.isEmpty()) return;

        //Remove after timestamp
        for (int n=historyList.size() - 1; n >= 0; --n) {

            if (((HistoryEntry) historyList.get(n)).timestamp >= timestamp) historyList.remove(n);

        }

        //Save
        saveHistory();

        //If emptied
        if (historyList.isEmpty()) {

            savePref("HISTORY", "");

        } else {

            savePref("HISTORY", TextUtils.join("\n", historyList));

        }

    }



	/**
	 * The PNG is written on a background thread. currentUrl and favicon are taken when the thread
	 * is started, so a later page can't change them.
	 */
	private void saveFavicon() {
		
		if ((favicon == null) || isBlankUrl(currentUrl)) return;
		final String url = currentUrl;
		final Bitmap icon = favicon;

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    // Same file name scheme as loadFavicon: the host with dots replaced by
                    // underscores, plus .png.
                    String faviconFileName = new URL(url).getHost().replace('.','_') + ".png";

                    File filesDir = new File(getFilesDir(), "favicons");
                    // mkdir creates the favicons folder on first use and does nothing once it
                    // exists.
                    filesDir.mkdir();

                    File faviconFile = new File(filesDir, faviconFileName);
                    FileOutputStream outStream = new FileOutputStream(faviconFile);


                    // PNG is lossless, so the quality value has no effect here.
                    icon.compress(Bitmap.CompressFormat.PNG, 100, outStream);

                    outStream.close();

                } catch (Exception e) {

                }

            }
        }).start();

    }


 


    /**
     * When clearAll is true, all stored suggestions and history are cleared. When false, only
     * entries stamped since local midnight today are removed. Both paths then wipe cookies, web
     * storage and each tab's cache, form data, history and SSL choices, and restart the activity.
     */
    private void clearBrowsingData(boolean clearAll) {

        // An empty string makes loadUrl send the current tab to about:blank before anything is
        // cleared.
        loadUrl("");

        if (clearAll) {

            savePref("SUGGESTIONS", "");
            savePref("HISTORY", "");

        } else {

            Calendar date = Calendar.getInstance();
            // Midnight today in the default time zone: the time fields are zeroed and milliseconds
            // cleared, so daystart is the first millisecond of the day.
            date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE), 0, 0, 0);
            date.set(Calendar.MILLISECOND, 0);

            long daystart = date.getTimeInMillis();

            removeSuggestionsSince(daystart);
            removeHistorySince(daystart);

        }
        try {

            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            WebStorage.getInstance().deleteAllData();

        } catch (Exception e) {

        }


        //Clear WebView cache, history, passwords, and SSL
        for (int n=0; n < getTabCount(); ++n) {

            WebView targetWebView = getTabWebView(n);
            targetWebView.clearCache(true);
            targetWebView.clearFormData();
            targetWebView.clearHistory();
            targetWebView.clearSslPreferences();

        }

        //Restart browser
        Intent intent = new Intent(MainActivity.this, getClass());
        // finish followed by startActivity of the same class restarts the screen, so tabs are
        // rebuilt and history and suggestions are read again from preferences.
        finish();
        startActivity(intent);

        showToast((!clearAll ? "Today's " : "") + "Browsing History cleared.");

    }



	void showViews (View... views) {
		
		for (View view : views) view.setVisibility(View.VISIBLE);
		
	}

	
	
	/**
	 * GONE rather than INVISIBLE, so hidden views take no layout space.
	 */
	void hideViews (View... views) {
		
		for (View view : views) view.setVisibility(View.GONE);
		
	}



    /**
     * A width or height of 0 keeps the current value, and a textSize of 0 or less keeps the text
     * size.
     */
    void resizeViews(int width, int height, int textSize, View... views) {

        for (View view : views) {

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            if (width != 0) layoutParams.width = width;
            if (height != 0) layoutParams.height = height;

            view.setLayoutParams(layoutParams);

            if (textSize > 0) setTextSizePx(view, textSize);

        }

    }



    /**
     * Sizes are raw pixels, not scaled by the user's font size setting.
     */
    void setTextSizePx(View view, int size) {

        if (view instanceof TextView) {

            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        } else if (view instanceof Button) {

            ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        } else if (view instanceof EditText) {

            ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        } else if (view instanceof AutoCompleteTextView) {

            ((AutoCompleteTextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        } else if (view instanceof CheckBox) {

            ((CheckBox) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        }

    }



    void savePref(String key, String value) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so the value is stored before the method returns, unlike
        // apply().
        editor.commit();

    }

	
	
	/**
	 * Tapping the site icon stops the current load and replaces the loading image with the
	 * WebView's favicon or the default icon.
	 */
	public void imgIconClicked(View view) {
		
		hidePopupMenu(null);
		
		try {
			
			webView.stopLoading();
			Bitmap bm = webView.getFavicon();

			if (bm == null) {

                faviconView.setImageResource(getDefaultFaviconRes());

            } else {

                faviconView.setImageBitmap(bm);

            }
			
		} catch (Exception e) {}

	}

	
	
	public void imgOverflowClicked(View view) {
		
		// The overflow icon toggles the popup menu.
		if (isVisibleView(popupLayout)) hidePopupMenu(null);
		else showOverflowMenu();
		
	}



    public void hidePopupMenu(View view) {

        hideViews(popupLayout);

    }


 	public boolean isCustomViewShowing() {
 		return (customView != null);

 	}



 	@Override
 	protected void onPause() {
 		super.onPause();
 		// Only the selected tab's WebView is paused and resumed; the other tabs keep the timer
 		// state selectTab gave them.
 		if (webView != null) webView.onPause();

 	}



 	@Override
 	protected void onResume() {
 		super.onResume();
 		if (webView != null) webView.onResume();

 	}

 	

    @Override
    protected void onStop() {
        super.onStop();
        // Fullscreen video is closed once the activity is no longer visible.
        if (isCustomViewShowing()) hideCustomView();

    }



    public void showSoftKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus comes first, because showSoftInput acts on the view that has focus.
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }



    public void hideKeyboard() {
        if (getCurrentFocus() != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
	}


    /**
     * Preference-driven window settings (FLAG_SECURE in private mode, fullscreen, status bar
     * colour) are applied before super.onCreate and setContentView. The first tab is created
     * before the toolbar is measured, so the global layout listener applies its offset again once
     * toolbarHeight is known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Init SharedPreferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        privateMode = prefs.getBoolean("IS_PRIVATE_MODE", false);
        // FLAG_SECURE keeps private pages out of screenshots and the recent-apps preview.
        if (privateMode) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        applyStatusBarVisibility();
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        Window window = getWindow();
	        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	        // Private mode uses a black status bar; otherwise the fixed colour value written here.
	        window.setStatusBarColor(privateMode ? Color.BLACK : 0xFF2A6009);
	    }
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        start();
        updateScreenMetrics();

        // Volume keys control media volume on this screen, unless volume-key scrolling in
        // dispatchKeyEvent consumes them.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        toolbarLayout = findViewById(R.id.layoutToolbar);
        popupMenuList = findViewById(R.id.listPopupMenu);
        popupLayout = findViewById(R.id.layoutPopup);
        popupMenuContainer = findViewById(R.id.layoutPopupMenu);
        actionBarGrid = findViewById(R.id.gridActionBar);
        faviconView = findViewById(R.id.imgIcon);
        urlInput = findViewById(R.id.txtUrl);
        titleView = findViewById(R.id.txtTitle);
        dummyFocusField = findViewById(R.id.dummy);
        webContainer = findViewById(R.id.layoutWeb);
        tabsIcon = findViewById(R.id.imgTabs);

        titleView.setText(emptyUrlHint);
        autoHideAddressBar = prefs.getBoolean("AUTO_HIDE_ADDRESS_BAR", true);

        //Apply private mode settings
        if (privateMode) {
        	  
        	toolbarLayout.setBackgroundColor(Color.DKGRAY);
        	popupMenuContainer.setBackgroundColor(Color.DKGRAY);

            Toast.makeText(context, "Private Browsing Mode is ON", Toast.LENGTH_LONG).show();

        } else {

        	// History is read only outside private mode; loadSuggestions makes the same check
        	// itself.
        	loadHistory();

        }
        
        newTab("about:blank");

        //Init address bar
        toolbarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once, because the listener removes itself after the first layout. It sets
                // toolbarHeight, with a 48 dp fallback for 0, places the toolbar and starts
                // watching scrolls.
                toolbarHeight = toolbarLayout.getHeight();
                if (toolbarHeight == 0) toolbarHeight = dpToPx(48); //Fallback
                setToolbarOffset(0, false);

                setupScrollListener();
                toolbarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        bookmarkManager = new BookmarkManager(context, prefs);
        updatePadding();

        loadSuggestions();

        // Keeps the keyboard from taking over the screen in landscape and shows a search key; any
        // editor action loads the field text.
        urlInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);

        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                loadUrl(urlInput.getText().toString());
                return true;

            }
        });

        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus) urlFocused = true;

            }
        });

        //Check if launched from another application
        String url = null;
        try {
            Intent intent = getIntent();
            String type = intent.getType();
            String action = intent.getAction();

            if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("text/")) {
                url = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (url != null) {
                    url = url.trim();     //Remove newlines if any

                    if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {

                    } else {
                        //Invalid URL format
                        showToast("Unrecognised URL format");
                        url = null;
                    }
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                //Get the url from data
                Uri data = intent.getData();
                // VIEW intents are accepted only for the http and https schemes.
                if (data != null && data.getScheme() != null) {
                    String scheme = data.getScheme().toLowerCase();
                    if (scheme.equals("http") || scheme.equals("https")) {
                        url = data.toString();
                    } else {
                        //Invalid URL format
                        showToast("Unrecognised URL format");
                    }
                }
            }



            //At this point url can either be null (not detected normally or after sharing or by viewing)
            if (!isBlankUrl(url)) {
                //Reset action
                intent.setAction("");

                // The accepted URL goes into currentUrl for the load below. The intent's action is
                // reset first, so a later getIntent() no longer reads as a send or a view.
                currentUrl = url;
            }

        } catch (Exception e) {}

        //Check existing url (first or another load)
        if (!isBlankUrl(currentUrl)) {
            // Without an incoming URL the HOME_PAGE preference is loaded; its default empty string
            // becomes about:blank inside loadUrl.
            loadUrl(currentUrl);

        } else {
            //Load homepage
            loadUrl(prefs.getString("HOME_PAGE", ""));

        }

        // Moving focus to the hidden dummy field keeps the URL field from taking focus and opening
        // the keyboard.
        dummyFocusField.requestFocus();
        hideKeyboard();

        //Show privacy policy, if not agreed yet. Do not load the url in this case
        if (!PrivacyDialog.isPrivacyAccepted(prefs)) PrivacyDialog.show(context, prefs);
        else handleIntentUrl();

        if (isVisibleView(urlInput)) {
            showViews(titleView);
            hideViews(urlInput);
            hideKeyboard();

        }

        setupPopupMenu();

    }

    @Override
    protected void onDestroy() {

        // Private sessions wipe all cookies and web storage on the way out. Only the selected
        // tab's WebView is destroyed here.
        if (privateMode) {

            try {

                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                WebStorage.getInstance().deleteAllData();

            } catch (Exception e) {

            }

        }

        super.onDestroy();
 		if (webView != null) webView.destroy();
 		timer.cancel();

 	}



    protected boolean isVisibleView (View view) {

        return view.getVisibility() == View.VISIBLE;

    }
    
    
	
 	/**
 	 * Replaces each of : \ / * " ? | < > ' with an underscore; a:b?c.txt becomes a_b_c.txt.
 	 */
 	public static String sanitizeFileName(String filename) {
		
		return filename.replaceAll("[:\\\\/*\"?|<>']", "_");
	}



    /**
     * Reads the current display size in pixels, so width and height swap after rotation.
     */
    void updateScreenMetrics() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        minDimension = Math.min(screenWidth, screenHeight);
        maxDimension = Math.max(screenWidth, screenHeight);

    }

    /**
     * Uses the horizontal physical dpi rather than the density bucket; 48 dp at an xdpi of 320 is
     * 96 px.
     */
    int dpToPx(int dp) {

        float dpi = getResources().getDisplayMetrics().xdpi;
        return Math.round(dp * (dpi / 160f));

    }

	
	
	/**
	 * Pads the web container to fit the scaled WebView: each side gets (1 - 1/zoom) times half the
	 * dimension. At zoom 1.25 and width 1080 that is 0.2 × 540 = 108 px left and right; at zoom
	 * 1.0 it is 0. The height used leaves out 48 dp while the toolbar is visible.
	 */
	void updatePadding() {

        updateScreenMetrics();
        int scrHeight = screenHeight;
        if (isVisibleView(toolbarLayout)) scrHeight -= dpToPx(48);

        int padLR = (int) ((1 - 1 / (double) zoomScale) * screenWidth / 2);
        int padTB = (int) ((1 - 1 / (double) zoomScale) * scrHeight / 2);

        webContainer.setPadding(padLR, padTB, padLR, padTB);

    }

	
	
	/**
	 * Request code 121 is a document chosen for a data: image, 201 the file chooser of the page's
	 * file input, whose pick (null when cancelled) goes back to the page, and 100 is the settings
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


        // The chosen document receives the base64 payload that follows the first comma of the
        // pending data: URL, decoded to bytes.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 121)) {

            OutputStream os = null;

            try {

            final String base64Data = pendingDownloadUrl.substring(pendingDownloadUrl.indexOf(",") + 1);
            final byte[] imageData = Base64.decode(base64Data, Base64.DEFAULT);
                os = getContentResolver().openOutputStream(data.getData());
                os.write(imageData);

            } catch (IOException e) {

                showToast("Unable to download image!");

            } finally {

                try {

                    if (os != null) os.close();

                } catch (IOException e){}

            }

            return;

        }


        if (requestCode == 201) {

            // parseResult turns the picker result into the form the page's callback expects.
            if (filePathCallback != null) filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;

            return;

        }


        if (requestCode == 100) {

            //Recreate the activity, if manually changed private mode setting from Settings Dialog
            if (privateMode != prefs.getBoolean("IS_PRIVATE_MODE", false)) {

                //Restart browser
                Intent intent = new Intent(MainActivity.this, getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finish();
                startActivity(intent);

                return;
            }


            //Toggle status bar visibility
            applyStatusBarVisibility();

            //Toggle address bar visibility
            autoHideAddressBar = prefs.getBoolean("AUTO_HIDE_ADDRESS_BAR", true);
            // updateToolbarOnScroll applies the auto-hide choice at once, e.g. showing the toolbar
            // when auto-hide was just turned off.
            updateToolbarOnScroll();

            //Apply web settings
            applyWebSettings();

        }

		
	}


    /**
     * Applies preference-driven display settings to the selected tab's WebView and recalculates
     * the container padding.
     */
    void applyWebSettings() {

        WebSettings webSettings = webView.getSettings();

        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

        webSettings.setDisplayZoomControls(prefs.getBoolean("SHOW_ZOOM_CONTROLS", false));

        //Set initial zoom
        zoomScale = 0.01f * Integer.parseInt(prefs.getString("ZOOM", "100"));
        webView.setScaleX(zoomScale);
        webView.setScaleY(zoomScale);

        //Set text zoom
        webSettings.setTextZoom(prefs.getBoolean("EXTRA_ZOOM_TEXT", true) ? 120 : 100);

        updatePadding();


    }

	
	
	private void showToast(CharSequence text) {

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		
	}

	
	

	public void btnBackwardClicked(View view) {
		
		goBack();
		
	}



	public void btnRefreshClicked(View view) {
		
		webView.reload();
		
	}



	public void btnForwardClicked(View view) {
		
		goForward();
		
	}



	/**
	 * Switches the toolbar from the title to the editable URL field, focuses it and opens the
	 * keyboard; onBackPressed and onReceivedTitle switch it back.
	 */
	public void txtTitleClicked(View view) {

        hidePopupMenu(null);

        //Toggle between url and title
        hideViews(titleView);
		showViews(urlInput);

        urlInput.requestFocus();

        showSoftKeyboard(urlInput);

	}

	
	
	/**
	 * Offers the current page to BookmarkManager, using getOriginalUrl, the URL before any
	 * redirect. For a search results page the engine prefix is stripped and the title becomes GO:
	 * plus the term: prefix followed by cats gives url cats and title GO: cats.
	 */
	public void btnBookmarksClicked(View view) {

		String url = webView.getOriginalUrl();
		String title = webView.getTitle().trim();

		if (isBlankUrl(url)) {
			url = "";
			title = "";
		}
				
		for (String engine : getResources().getStringArray(R.array.search_engine_values)) {
			
			//For a search engine url keep only the search term
			if (url.startsWith(engine)) {
				
				url = url.replace(engine, "");
				title = "GO: " + url;
				
				break;
			}
				
		}

		bookmarkManager.showSelectDialog(url, title, new BookmarkManager.OnUrlSelectedListener() {
            @Override
            public void onUrlSelected(String url) {

                loadUrl(url);

            }
        });
		
	}



	public void btnSettingsClicked (View view) {

        // Request code 100 ties the settings result to the branch in onActivityResult that
        // reapplies preferences.
        startActivityForResult(new Intent(this, WebSettingsActivity.class), 100);

	}



	/**
	 * Null, empty, whitespace-only and about:blank in any letter case all count as blank.
	 */
	boolean isBlankUrl(String url) {
		
		if (url == null) return true;
		
		//Remove whitespace
		url = url.trim();

        return url.isEmpty() || url.equalsIgnoreCase("about:blank");

    }

	
	
	void loadUrl (String url) {

        if (handleExternalUrl(url)) return;

        //Not special case, load normal url
        String targetUrl = isBlankUrl(url) ? "" : url.trim();

		if (targetUrl.isEmpty()) {

            targetUrl = "about:blank";

        } else if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {     //If already a url

			saveSuggestion(targetUrl);
			
		} else {  //May be an url without scheme or search term

			if (Patterns.WEB_URL.matcher(targetUrl).matches()) {   //May be a url without scheme

                // For an address without a scheme, the suggestion is taken from the URL field
                // text, not from targetUrl.
                saveSuggestion(urlInput.getText().toString());

                targetUrl = "http://" + targetUrl;

			} else {    //Must be a search keyword

                saveSuggestion(targetUrl);

				String searchEngine = prefs.getString("SEARCH_ENGINE", getString(R.string.default_search_engine));

                //Just search
				targetUrl = searchEngine + targetUrl;
			}
		}

        // currentUrl holds the final URL, including the added scheme or search prefix, and picks
        // the cached favicon for its host.
        currentUrl = targetUrl;

		//Change favicon if cached
		favicon = loadFavicon(currentUrl);

		//Load url
		webView.loadUrl(targetUrl);

		//Update address bar
        url = isBlankUrl(targetUrl) ? "" : targetUrl;
        // about:blank shows as an empty URL field.
        urlInput.setText(url);

        dummyFocusField.requestFocus();
		hideKeyboard();
		
	}



	/**
	 * Restores default system bar visibility on KitKat and later after fullscreen video.
	 */
	void clearSystemUi() {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

    }



    /**
     * Hides the status and navigation bars and lays content out behind them. IMMERSIVE_STICKY lets
     * the bars come back briefly on a swipe and then hide again.
     */
    void hideSystemUi() {

        systemUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
    }

    /**
     * Loads the launching intent's data URL when its scheme begins with http, which covers https.
     * An intent without data throws inside and is ignored.
     */
    private void handleIntentUrl() {

        try {
            Uri data = getIntent().getData();

            if (data.getScheme().startsWith("http")) {

                String sharedUrl = data.toString();
                if (sharedUrl != null) loadUrl(sharedUrl);

            }

        } catch (Exception e) {}

    }



    /**
     * Asks where to save a data: image. The MIME type is the text between data: and ;base64, e.g.
     * image/png, and the suggested name comes from guessFileNameFor, e.g. image.png. The result
     * arrives in onActivityResult with request code 121.
     */
    private void saveImage() {

        //Check permission - Android >= 6
        if (!checkStoragePermission()) return;

        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(pendingDownloadUrl.split(";base64")[0].substring("data:".length()));
        intent.putExtra(Intent.EXTRA_TITLE, guessFileNameFor(pendingDownloadUrl));

        startActivityForResult(intent, 121);

    }

    /**
     * Returns true at once below Android 6. Otherwise a missing WRITE_EXTERNAL_STORAGE grant
     * starts the system request and returns false; the caller stops there, and
     * onRequestPermissionsResult picks up pendingDownloadUrl.
     */
    private boolean checkStoragePermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            return false;
        }

        return true;

    }

    /**
     * Checks the current grant directly instead of reading grantResults, then resumes the pending
     * item through the same data: or normal download split used by handleContextAction.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            if (pendingDownloadUrl != null) {

                if (pendingDownloadUrl.startsWith("data:")) saveImage();
                else startDownload();

            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



    /**
     * Groups scroll events. The first event after the flag clears records scrollStartY, and every
     * event posts a check 200 ms later that clears the flag and compares the position with that
     * start. A long scroll therefore gets repeated comparisons, each against a start point taken
     * again after the previous check.
     */
    private void setupScrollListener() {

        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (!scrollPending) {
                    scrollStartY = webView.getScrollY();
                    scrollPending = true;
                }

                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollPending = false;
                        updateToolbarOnScroll();
                    }
                }, 200);
            }
        });
    }

}
