/*
 * Hosts the app's web front end in a WebView and connects it to native features. onCreate shows a
 * local loading page in a splash WebView, replaces the action bar with the toolbar, and sets up
 * the main WebView with its chrome client, download handler, view client and a JavaScript
 * interface. It then loads either an offline error page or a start URL. File-chooser, barcode-scan
 * and runtime-permission results come back through onActivityResult and
 * onRequestPermissionsResult, which read fields that other classes fill in before launching each
 * request. The back key walks WebView history, and at its end either finishes or asks the ad
 * server for an exit response.
 */
package com.ralrizo.ralrizo;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.google.zxing.integration.android.IntentIntegrator;

import compat.ActionBarDelegate;
import compat.AppCompatActivityBase;
import compat.RefreshListener;
import compat.ResultHolder;
import compat.ToolbarActionBar;
import compat.WindowDecorActionBar;

import helpers.ExitCallback;
import helpers.ScanResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import permissions.PermissionCompat;

import listeners.ErrorListener;

import requests.JsonRequest;

import app.webview.DownloadHandler;
import app.webview.JsBridge;
import app.webview.MainChromeClient;
import app.webview.MainWebViewClient;

import ads.AdManager;

import queue.RequestQueueHolder;

public class MainActivity extends AppCompatActivityBase {
    public static boolean pageLoaded;
    public AdManager adManager;
    public WebView webView;
    /**
     * Null until onCreate assigns it; onResume reads it and so depends on onCreate having run
     * first.
     */
    public SharedPreferences prefs = null;
    /**
     * Pending file-chooser callback; onActivityResult for request code 1 delivers the chosen URIs,
     * or null on cancel, and then clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Path of a camera capture, used as the chooser result when RESULT_OK comes back with no
     * intent data.
     */
    public String cameraPhotoPath;
    /**
     * Set when no network was found at startup, in which case the back key finishes the activity.
     */
    public boolean offline = false;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Saved with geoOrigin until request code 100 is granted, then invoked with allow and retain
     * both true.
     */
    public GeolocationPermissions.Callback geoCallback = null;
    public String geoOrigin = null;
    /**
     * WebView permission request held until request code 1001, 1002 or 106 is granted.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Acquired in onCreate and released in onDestroy, so the CPU stays awake for the activity's
     * whole lifetime.
     */
    public PowerManager.WakeLock wakeLock;

    /**
     * The prefix is "JPEG_", a yyyyMMdd_HHmmss timestamp and an underscore; createTempFile adds
     * unique characters before ".jpg", so two calls in the same second still get distinct files.
     * It throws IOException if the Pictures directory can't hold the file.
     */
    public static File createImageFile(MainActivity mainActivity) throws IOException {
        String str = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(str, ".jpg", externalStoragePublicDirectory);
    }

    /**
     * getRealSize includes system bars, so a 1080 by 2400 panel yields "1080x2400" whatever the
     * app window size.
     */
    public static String getScreenResolution(MainActivity mainActivity) {
        WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        return point.x + "x" + point.y;
    }

    /**
     * True only when an active network exists and reports both available and connected; with no
     * active network (for example airplane mode) it is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Stays null unless a chooser result yields a URI, so a cancelled chooser passes null to
        // the callback.
        Uri[] uriArr = null;
        // 49374 is the request code of the barcode scanner
        ScanResult scanResult = requestCode != IntentIntegrator.REQUEST_CODE ? null : resultCode == RESULT_OK ? new ScanResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"), intent.getByteArrayExtra("SCAN_RESULT_BYTES"), intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE) == Integer.MIN_VALUE ? null : Integer.valueOf(intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE)), intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"), intent.getStringExtra("SCAN_RESULT_IMAGE_PATH")) : new ScanResult();
        // scanResult is null for any request other than the scanner's. A scan with RESULT_OK
        // copies its extras, mapping a missing orientation (the Integer.MIN_VALUE default) to
        // null. Any other result code gives a no-argument ScanResult.
        if (scanResult != null) {
            String str = scanResult.text;
            if (str != null) {
                Toast.makeText(this, "Scanned: " + str, Toast.LENGTH_LONG).show();
                // The scanned text is treated as a URI and opened with a view intent.
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A specific browser package is tried first; on ActivityNotFoundException the
                // package is cleared so any handler can take it, and if there is still none the
                // failure is ignored.
                intent2.setPackage("com.android.chrome");
                try {
                    startActivity(intent2);
                } catch (ActivityNotFoundException e) {
                    intent2.setPackage(null);
                    try {
                        startActivity(intent2);
                    } catch (ActivityNotFoundException e2) {
                    }
                }
            }
        }
        // Request code 1 is the file chooser. With RESULT_OK, null intent data means a camera
        // capture, so cameraPhotoPath is used; otherwise the returned data string is used.
        if (requestCode == 1) {
            ValueCallback<Uri[]> valueCallback = this.filePathCallback;
            if (valueCallback != null) {
                if (resultCode == RESULT_OK) {
                    if (intent == null) {
                        String str2 = this.cameraPhotoPath;
                        if (str2 != null) {
                            uriArr = new Uri[]{Uri.parse(str2)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            uriArr = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                valueCallback.onReceiveValue(uriArr);
                // Cleared so that the callback is invoked only once; returning early keeps super
                // from seeing this result.
                this.filePathCallback = null;
                return;
            }
        }
        // Reached for scan results, other request codes, and chooser results that arrive with no
        // pending callback.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // Keeps the screen on while the activity is visible; the partial wake lock also keeps the
        // CPU running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        (this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag")).acquire();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        this.adManager = new AdManager(this);
        // The splash WebView uses default clients and only displays the bundled loading page while
        // the main WebView is being set up.
        WebView webView = findViewById(R.id.activity_splash_webview);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/htmlapp/helpers/loading.html");
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        ActionBarDelegate actionBarDelegate = getActionBarDelegate();
        // Swaps the window action bar for the toolbar. It throws if the window decor already
        // supplies an action bar, releases any previous bar, and builds a ToolbarActionBar titled
        // with the activity title. With no toolbar, the back callback is cleared instead; refresh
        // applies the change.
        if (actionBarDelegate.host instanceof Activity) {
            actionBarDelegate.ensureSubDecor();
            RequestQueueHolder requestQueueHolder = actionBarDelegate.actionBar;
            if (requestQueueHolder instanceof WindowDecorActionBar) {
                throw new IllegalStateException("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.");
            }
            actionBarDelegate.listener = null;
            if (requestQueueHolder != null) {
                requestQueueHolder.release();
            }
            actionBarDelegate.actionBar = null;
            if (toolbar != null) {
                ToolbarActionBar toolbarActionBar = new ToolbarActionBar(toolbar, actionBarDelegate.host instanceof Activity ? ((Activity) actionBarDelegate.host).getTitle() : actionBarDelegate.title, actionBarDelegate.callback);
                actionBarDelegate.actionBar = toolbarActionBar;
                actionBarDelegate.callback.backCallback = toolbarActionBar.backCallback;
                toolbar.setBackInvokedCallbackEnabled(true);
            } else {
                actionBarDelegate.callback.backCallback = null;
            }
            actionBarDelegate.refresh();
        }
        this.prefs = getSharedPreferences("com.ralrizo.ralrizo", MODE_PRIVATE);
        this.webView = findViewById(R.id.activity_main_webview);
        this.webView.setWebChromeClient(new MainChromeClient(this));
        this.swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.setDownloadListener(new DownloadHandler(this));
        // A second WebViewClient replaces this one, so the earlier setWebChromeClient call is the
        // one that stays in effect.
        this.webView.setWebViewClient(new MainWebViewClient(0, this));
        WebView webView3 = this.webView;
        WebSettings settings = webView3.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportZoom(true);
        settings.setDatabaseEnabled(true);
        // Serves any cached copy, even an expired one, before using the network.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Pages reach JsBridge methods through the global JavaScript object "Android".
        webView3.addJavascriptInterface(new JsBridge(this), "Android");
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // When offline, the method returns before any start URL loads and before the refresh
        // listener is attached, so pull-to-refresh has no listener in that case.
        if (!isNetworkAvailable(this)) {
            this.webView.loadUrl("file:///android_asset/htmlapp/helpers/error.html");
            this.offline = true;
            return;
        }
        Intent intent = getIntent();
        // A deep link is followed only if it starts with the app's base URL; any other link, or
        // none, loads the home page.
        if (intent.getData() == null || !intent.getDataString().startsWith("https://webapp.example/")) {
            this.webView.loadUrl("https://webapp.example/");
        } else {
            this.webView.loadUrl(intent.getDataString());
        }
        this.swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        this.wakeLock.release();
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only back-key down events are handled here; every other key goes to super.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        if (this.offline) {
            finish();
        }
        // Page history is walked first; when it is exhausted, the ad-driven exit flow runs.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            AdManager adManager = this.adManager;
            Boolean bool = Boolean.TRUE;
            // adsEnabled is a string, and only the exact value "false" skips the exit request and
            // finishes directly.
            boolean adsDisabled = adManager.adsEnabled.equals("false");
            Context context = adManager.context;
            if (adsDisabled) {
                ((Activity) context).finish();
                return true;
            }
            String exitUrl = adManager.baseUrl + "ads-exit.json";
            // For example, baseUrl "B/" with ai=1, ik=2, si=3 gives
            // "B/ads-exit.json?ai=1&ik=2&si=3". The response or error goes to the listeners
            // sharing resultHolder, with ExitCallback as its callback.
            String requestUrl = exitUrl + "?ai=" + adManager.paramAi + "&ik=" + adManager.paramIk + "&si=" + adManager.paramSi;
            ResultHolder resultHolder = new ResultHolder();
            resultHolder.callback = new ExitCallback(adManager, bool);
            RequestQueueHolder.newRequestQueue(context).add(new JsonRequest(Request.Method.GET, requestUrl, new androidx.activity.result.AdListener(resultHolder, bool, context), new ErrorListener(resultHolder)));
        }
        // The key is consumed in every back-key branch, so the system never applies its default
        // finish.
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar home/up item is handled; it loads the home page instead of navigating
        // up.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        this.webView.loadUrl("https://webapp.example/");
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Removes the pending ad runnable so no ad fires while the activity is paused.
        adManager.handler.removeCallbacks(adManager.adRunnable);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and denials do nothing.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Request code 1001 chains a second request: if RECORD_AUDIO is still missing, it
                // is requested under code 106, whose grant then completes the pending request.
                if (requestCode == 100) {
                    GeolocationPermissions.Callback callback = this.geoCallback;
                    if (callback != null) {
                        callback.invoke(this.geoOrigin, true, true);
                    }
                } else if (requestCode == 1001) {
                    if (PermissionCompat.checkPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        grantPendingPermission();
                    } else {
                        PermissionCompat.requestPermission(this, new String[]{Manifest.permission.RECORD_AUDIO}, 106);
                    }
                } else if (requestCode == 1002 || requestCode == 106) {
                    grantPendingPermission();
                }
                // Every granted result reloads the page so it can retry with the new permission.
                webView.reload();
            }
        }
    }

    /**
     * Grants every resource the pending WebView request asked for; pendingPermissionRequest must
     * have been set before this is called.
     */
    public final void grantPendingPermission() {
        PermissionRequest request = this.pendingPermissionRequest;
        request.grant(request.getResources());
    }

    @Override
    public final void onResume() {
        super.onResume();
        // "firstrun" defaults to true, so a fresh install runs FirstRunTask on a background thread
        // and cancels any scheduled ad runnable.
        if (this.prefs.getBoolean("firstrun", true)) {
            new Thread(new androidx.activity.FirstRunTask(this)).start();
            adManager.handler.removeCallbacks(adManager.adRunnable);
        }
    }
}
