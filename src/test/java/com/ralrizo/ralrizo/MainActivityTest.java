/*
 * Robolectric tests that drive MainActivity through launch, navigation, link routing, scanning,
 * file choosing, permission prompts, downloads, the JS bridge and the ad flow. Most of them call
 * the WebView's clients directly and then inspect shadows. Each test launches through the shared
 * controller field, which some tests then use to pause or destroy. Ad tests start a loopback HTTP
 * server and point the ad manager's baseUrl at it. They then poll the main looper until the
 * asynchronous Volley answer has shown a dialog or finished the activity, and the server is
 * stopped after each test.
 */
package com.ralrizo.ralrizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.webview.DownloadHandler;
import app.webview.JsBridge;
import app.webview.MainChromeClient;
import app.webview.MainWebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The start page the main WebView is expected to load, and the host that deep links must
     * match.
     */
    static final String HOME = "https://webapp.example/";

    /**
     * Static so helpers reach the last launched activity; every launch replaces it.
     */
    static ActivityController<MainActivity> controller;

    static MainActivity launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown when returned.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    static ShadowWebView mainWebView(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    /**
     * A null active network is how these tests make the activity see no connection.
     */
    static void goOffline() {
        shadowOf((ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void launchLoadsSplashAndHome() {
        MainActivity activity = launch(null);
        WebView splash = activity.findViewById(R.id.activity_splash_webview);
        // The splash WebView shows a bundled loading page while the main one loads the start page.
        assertEquals("file:///android_asset/htmlapp/helpers/loading.html", shadowOf(splash).getLastLoadedUrl());
        ShadowWebView main = mainWebView(activity);
        assertEquals(HOME, main.getLastLoadedUrl());
        // JavaScript, the "Android" bridge, the download listener and both clients must all be
        // installed on the main view.
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(main.getJavascriptInterface("Android") instanceof JsBridge);
        assertTrue(main.getDownloadListener() instanceof DownloadHandler);
        assertTrue(main.getWebChromeClient() instanceof MainChromeClient);
        assertTrue(main.getWebViewClient() instanceof MainWebViewClient);
    }

    @Test
    public void deepLinksLoadOnlyTheAppsOwnHost() {
        // A VIEW intent on the home host loads its own path; one on another host is ignored and
        // the start page loads instead.
        assertEquals(HOME + "some/page", mainWebView(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "some/page")))).getLastLoadedUrl());
        assertEquals(HOME, mainWebView(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/some/page")))).getLastLoadedUrl());
    }

    @Test
    public void offlineStartShowsErrorPageAndBackFinishes() {
        // Going offline before launch makes the first load the bundled error page and sets
        // offline.
        goOffline();
        MainActivity activity = launch(null);
        assertEquals("file:///android_asset/htmlapp/helpers/error.html", mainWebView(activity).getLastLoadedUrl());
        assertTrue(activity.offline);
        // The ad server is moved to a loopback port before back; finishing is checked at once,
        // without polling the looper.
        activity.adManager.baseUrl = "http://127.0.0.1:9/";
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyEndsNormally() {
        launch(null).finish();
        // Once destroyed, the latest wake lock created during the run must no longer be held.
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void toolbarShowsTitleAndHomeReloadsStartPage() {
        MainActivity activity = launch(null);
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // The title and the Home item come from the options menu that the toolbar action bar
        // builds through the window callback.
        assertEquals("Ralrizo", toolbar.getTitle().toString());
        assertEquals("Home", toolbar.getMenu().findItem(android.R.id.home).getTitle().toString());
        activity.webView.loadUrl(HOME + "other");
        // Home goes through the activity's menu handler, which must load the start page again
        // rather than keep the page last loaded.
        assertTrue(toolbar.getMenu().performIdentifierAction(android.R.id.home, 0));
        assertEquals(HOME, mainWebView(activity).getLastLoadedUrl());
    }

    @Test
    public void windowDecorActionBarIsAThemeConflict() {
        // Without setup() the theme can still be changed before create; a theme that supplies its
        // own action bar must make create throw with a message naming the window decor.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().setTheme(android.R.style.Theme_Material_Light);
        assertTrue(assertThrows(IllegalStateException.class, controller::create).getMessage().contains("window decor"));
    }

    @Test
    public void backCallbackCollapsesToolbarActionView() {
        // As android:enableOnBackInvokedCallback would, which aapt v1 (API 29 attributes) can't write.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        MainActivity activity = launch(null);
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // The top callback on the window's dispatcher is the one registered for the toolbar's back
        // handling.
        OnBackInvokedCallback callback = ((WindowOnBackInvokedDispatcher) activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()).getTopCallback();
        // An expandable action view gives the toolbar something to collapse on back.
        MenuItem item = toolbar.getMenu().add("Search").setActionView(new View(activity)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        assertTrue(item.expandActionView());
        // Invoking the registered callback must collapse the expanded view.
        callback.onBackInvoked();
        assertFalse(toolbar.hasExpandedActionView());
    }

    @Test
    public void pageLoadSequence() {
        // pageLoaded is static and outlives launches, so it is reset first to prove this run sets
        // it.
        MainActivity.pageLoaded = false;
        MainActivity activity = launch(null);
        WebView splash = activity.findViewById(R.id.activity_splash_webview);
        WebViewClient client = mainWebView(activity).getWebViewClient();
        // The spinner is turned on by hand so the test can see onPageFinished clear it.
        activity.swipeRefreshLayout.setRefreshing(true);
        // Finishing a page hides the splash, shows the main view, stops the spinner and sets
        // pageLoaded.
        client.onPageFinished(activity.webView, HOME);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
        assertTrue(MainActivity.pageLoaded);
        // A new page start shows the spinner while online.
        client.onPageStarted(activity.webView, HOME + "next", null);
        assertTrue(activity.swipeRefreshLayout.isRefreshing());
        goOffline();
        // Offline, a page start neither shows the spinner nor sets offline; only the next resource
        // load sets it.
        client.onPageStarted(activity.webView, HOME + "next", null);
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
        assertFalse(activity.offline);
        client.onLoadResource(activity.webView, HOME + "app.js");
        assertTrue(activity.offline);
    }

    @Test
    public void pullToRefreshReloads() {
        MainActivity activity = launch(null);
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeRefreshLayout);
        // The listener is read from the layout's private field because the layout has no getter
        // for it.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        listener.onRefresh();
        assertEquals(1, mainWebView(activity).getReloadInvocations());
    }

    /**
     * Registers an activity component in the given package that handles VIEW for the scheme and
     * category, so intent resolution inside the activity finds a handler.
     */
    static void handle(String packageName, String scheme, String category) {
        ComponentName component = new ComponentName(packageName, packageName + ".Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(category);
        filter.addDataScheme(scheme);
        var packages = shadowOf(getApplication().getPackageManager());
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    /**
     * Asserts the client takes over the URL, then returns the intent it started, or null when it
     * started none.
     */
    static Intent follow(MainActivity activity, String url) {
        assertTrue(mainWebView(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksRouteByScheme() {
        MainActivity activity = launch(null);
        WebViewClient client = mainWebView(activity).getWebViewClient();
        // http and https links stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://webapp.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://webapp.example/a"));
        // mailto becomes a SENDTO intent and tel a DIAL intent, each carrying the original URI as
        // data.
        Intent mail = follow(activity, "mailto:team@webapp.example");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:team@webapp.example", mail.getDataString());
        Intent dial = follow(activity, "tel:5550100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        // An unknown scheme is consumed without starting anything.
        assertNull(follow(activity, "unknown:thing"));
        // With activity checking on, an unresolvable start would throw; the tel link then starts
        // nothing, so the activity looks for a handler before starting.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(follow(activity, "tel:5550100"));
    }

    @Test
    public void intentLinksFallBackInOrder() {
        MainActivity activity = launch(null);
        // An intent: URL naming a scheme, a package and a percent-encoded browser fallback URL.
        String link = "intent://scan/#Intent;scheme=zxing;package=org.example.scanner;S.browser_fallback_url=https%3A%2F%2Fwebapp.example%2Ffallback;end";
        // With nothing installed, the decoded fallback URL loads in the WebView.
        assertNull(follow(activity, link));
        assertEquals(HOME + "fallback", mainWebView(activity).getLastLoadedUrl());
        // Once a market handler exists, the store page for the named package is chosen over the
        // fallback.
        handle("org.example.store", "market", Intent.CATEGORY_DEFAULT);
        assertEquals("market://details?id=org.example.scanner", follow(activity, link).getDataString());
        // Once the named package handles the parsed zxing intent, that intent is started and
        // marked browsable.
        handle("org.example.scanner", "zxing", Intent.CATEGORY_BROWSABLE);
        Intent parsed = follow(activity, link);
        assertEquals("zxing://scan/", parsed.getDataString());
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE));
        // When an app handles intent: URIs itself, the raw link goes to it unchanged, ahead of the
        // parsed intent.
        handle("org.example.links", "intent", Intent.CATEGORY_DEFAULT);
        assertEquals(link, follow(activity, link).getDataString());
    }

    @Test
    public void qrcodeLinkStartsScan() {
        MainActivity activity = launch(null);
        // qrcode: links start the scanner for a result instead of loading.
        assertTrue(mainWebView(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "qrcode://scan"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Scan results come back under this request code, which the scan-result test feeds in.
        assertEquals(49374, started.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        // The capture activity is the embedded scanner library's own, not an external app.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.getComponent().getClassName());
    }

    @Test
    public void scanResultOpensInChromeElseAnyApp() {
        MainActivity activity = launch(null);
        // With activity checking on, a start that no app resolves would throw, so the plain-text
        // result below must start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        // A cancelled scan starts nothing.
        activity.onActivityResult(49374, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Text that is not a URL starts no activity; otherwise the next started activity below
        // would be this one.
        activity.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "plain text"));
        handle("org.example.browser", "https", Intent.CATEGORY_DEFAULT);
        // With only a generic browser present, the URL opens by plain VIEW with no package, after
        // a "Scanned:" toast.
        activity.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", HOME + "item"));
        assertEquals("Scanned: " + HOME + "item", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(HOME + "item", opened.getDataString());
        assertNull(opened.getPackage());
        // Once the browser package named here is present, the same result is pinned to that
        // package.
        handle("com.android.chrome", "https", Intent.CATEGORY_DEFAULT);
        activity.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", HOME + "item"));
        assertEquals("com.android.chrome", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    /**
     * Collects every value the chooser callback receives, in order; cleared at the start of the
     * test.
     */
    static List<Uri[]> answers = new ArrayList<>();

    static ShadowActivity.IntentForResult showChooser(MainActivity activity) {
        // Null params are passed; the client builds its own intents without reading them.
        mainWebView(activity).getWebChromeClient().onShowFileChooser(activity.webView, (ValueCallback<Uri[]>) answers::add, null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    static Intent photoCapture(ShadowActivity.IntentForResult chooser) {
        // The camera capture intent is the first initial intent attached to the chooser.
        return (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    }

    @Test
    public void fileChooserAnswersPickCameraAndCancel() {
        MainActivity activity = launch(null);
        answers.clear();
        ShadowActivity.IntentForResult chooser = showChooser(activity);
        // Request code 1 is the one the activity's result handler treats as the file chooser.
        assertEquals(1, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photoCapture(chooser).getAction());
        // A picked document is answered with its data URI.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        // The second chooser's photo file gets a JPEG_ prefix from the activity's file helper.
        Uri photo = photoCapture(showChooser(activity)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.getLastPathSegment().startsWith("JPEG_"));
        // A camera result has no data intent, so the stored photo path is answered.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        showChooser(activity);
        // A cancel answers null; three chooser runs give exactly three answers, in order.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("content://files/1", answers.get(0)[0].toString());
        assertEquals(photo.getPath(), answers.get(1)[0].getPath());
        assertNull(answers.get(2));
        assertEquals(3, answers.size());
    }

    @Test
    public void locationPromptAsksThenAllowsOrigin() {
        MainActivity activity = launch(null);
        List<String> allowed = new ArrayList<>();
        // The callback records origin, allow and retain joined into one string, e.g. HOME +
        // "truetrue".
        mainWebView(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> allowed.add(origin + allow + retain));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Granting location calls the stored callback to allow and retain the origin, and reloads
        // the page once.
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(HOME + "truetrue"), allowed);
        assertEquals(1, mainWebView(activity).getReloadInvocations());
    }

    /**
     * PermissionRequest is abstract, so this minimal request records what was granted and has a
     * fixed origin.
     */
    static final class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(HOME); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { }
    }

    /**
     * Sends the request, grants whatever the activity then asked for, and returns that ask.
     */
    static ShadowActivity.PermissionsRequest ask(MainActivity activity, PageRequest request) {
        mainWebView(activity).getWebChromeClient().onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        return asked;
    }

    @Test
    public void cameraAndMicrophoneRequests() {
        MainActivity activity = launch(null);
        // Video with audio asks for the camera first, under 1001.
        PageRequest video = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertEquals(1001, ask(activity, video).requestCode);
        // The camera grant alone is not enough while audio is still missing, so nothing is granted
        // yet.
        assertNull(video.granted);
        ShadowActivity.PermissionsRequest audio = shadowOf(activity).getLastRequestedPermission();
        // The activity follows up with an audio ask under 106; only after that grant is the page's
        // full resource array granted.
        assertEquals(106, audio.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, audio.requestedPermissions[0]);
        activity.onRequestPermissionsResult(106, audio.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSame(video.resources, video.granted);
        video.granted = null;
        // With audio already held, the camera grant alone grants both resources.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(1001, ask(activity, video).requestCode);
        assertSame(video.resources, video.granted);
        // An audio-only request asks under 1002 and is granted once allowed.
        PageRequest microphone = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        ShadowActivity.PermissionsRequest asked = ask(activity, microphone);
        assertEquals(1002, asked.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        assertSame(microphone.resources, microphone.granted);
    }

    @Test
    public void downloadIsEnqueuedUnderPublicDownloads() {
        MainActivity activity = launch(null);
        // The name must come from the quoted filename in the disposition, not from the URL path
        // and its query.
        mainWebView(activity).getDownloadListener().onDownloadStart(HOME + "files/get?id=7", "Agent", "attachment; filename=\"report.pdf\"", "application/pdf", 100);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("application/pdf", request.getMimeType().toString());
        // The destination lies in the public Download directory under that name.
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeReturnsRealScreenSize() {
        MainActivity activity = launch(null);
        // The real size is set after launch, so the bridge must read the display at call time; the
        // result is width x height.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(1080);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(2400);
        assertEquals("1080x2400", ((JsBridge) mainWebView(activity).getJavascriptInterface("Android")).getScreenResolution());
    }

    HttpServer server;
    String adServer;
    /**
     * Request URIs the server saw; copy-on-write because the server thread adds while the test
     * thread reads.
     */
    final List<String> asked = new CopyOnWriteArrayList<>();

    /** Launches with the ad settings pointed at the stand-in in stubs/ads, served on loopback. */
    MainActivity launchWithAdServer(boolean noAd) throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            // With noAd the answer is an empty object, so the listener finds no url; otherwise the
            // file under stubs/ads matching the request path is served.
            byte[] body = noAd ? "{}".getBytes() : Files.readAllBytes(Path.of("stubs/ads" + exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        adServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        MainActivity activity = launch(null);
        // baseUrl is swapped after launch; requestAd reads the field on every run, so later
        // requests reach the loopback server.
        activity.adManager.baseUrl = adServer;
        return activity;
    }

    @After
    public void stopAdServer() {
        // Null when the test never started a server.
        if (server != null) server.stop(0);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, about five seconds, idling the main looper each time so answers
        // that Volley posts there are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static Button awaitAdButton() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button is the one labelled Exit or Close.
        return ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
    }

    static void back(MainActivity activity) {
        // Calls the key handler directly, so only the activity's own back logic runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesBackThenExitAdFinishes() throws Exception {
        MainActivity activity = launchWithAdServer(false);
        // While the page can go back, back navigates the WebView and does not exit.
        mainWebView(activity).setCanGoBack(true);
        back(activity);
        assertEquals(1, mainWebView(activity).getGoBackInvocations());
        mainWebView(activity).setCanGoBack(false);
        back(activity);
        Button exit = awaitAdButton();
        // Only the exit ad was requested, with the parameters taken from resources.
        assertEquals(List.of("/ads-exit.json?ai=com.ralrizo.ralrizo&ik=ralrizo&si=android"), asked);
        assertEquals("Exit", exit.getText().toString());
        // Back with an exit ad waits for the dialog instead of finishing at once.
        assertFalse(activity.isFinishing());
        exit.performClick();
        await(activity::isFinishing);
    }

    @Test
    public void exitFinishesWithoutAdOrAdServer() throws Exception {
        MainActivity activity = launchWithAdServer(true);
        // An answer with no url finishes the activity without any dialog.
        back(activity);
        await(activity::isFinishing);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With the server stopped, the failed request still finishes the activity, and asked stays
        // at one because that request never arrived.
        server.stop(0);
        MainActivity again = launch(null);
        again.adManager.baseUrl = adServer;
        back(again);
        await(again::isFinishing);
        assertEquals(1, asked.size());
    }

    @Test
    public void adsOffFinishesWithoutRequest() throws Exception {
        MainActivity activity = launchWithAdServer(false);
        // With ads switched off after launch, back finishes synchronously, and no request arrives
        // even after half a second.
        activity.adManager.adsEnabled = "false";
        back(activity);
        assertTrue(activity.isFinishing());
        Thread.sleep(500);
        assertTrue(asked.isEmpty());
    }

    @Test
    public void scheduledAdShowsWithCloseAndReschedules() throws Exception {
        // Marking the first run as done before launch makes the activity schedule the ad at start.
        getApplication().getSharedPreferences("com.ralrizo.ralrizo", 0).edit().putBoolean("firstrun", false).commit();
        MainActivity activity = launchWithAdServer(false);
        // Advancing the looper by one interval runs the scheduled request.
        ShadowLooper.idleMainLooper(activity.adManager.interval, TimeUnit.MILLISECONDS);
        Button close = awaitAdButton();
        assertEquals(List.of("/ads.json?ai=com.ralrizo.ralrizo&ik=ralrizo&si=android"), asked);
        assertEquals("Close", close.getText().toString());
        // While the ad is shown nothing is scheduled; closing posts the next run, and pausing
        // removes it.
        assertFalse(activity.adManager.handler.hasCallbacks(activity.adManager.adRunnable));
        close.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.adManager.handler.hasCallbacks(activity.adManager.adRunnable));
        controller.pause();
        assertFalse(activity.adManager.handler.hasCallbacks(activity.adManager.adRunnable));
    }

    @Test
    public void firstRunIsRecordedAndLaterLaunchesKeepAds() throws Exception {
        MainActivity activity = launch(null);
        // On a first run no ad is scheduled; once the firstrun flag is cleared, the next launch
        // schedules one.
        assertFalse(activity.adManager.handler.hasCallbacks(activity.adManager.adRunnable));
        await(() -> !activity.prefs.getBoolean("firstrun", true));
        MainActivity later = launch(null);
        assertTrue(later.adManager.handler.hasCallbacks(later.adManager.adRunnable));
    }
}
