package com.ralrizo.ralrizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.webview.DownloadHandler;
import app.webview.JsBridge;
import app.webview.MainChromeClient;
import app.webview.MainWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "https://webapp.example/";

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ShadowWebView mainWebView(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? manager.getActiveNetworkInfo() : null);
    }

    @Test
    public void launchLoadsSplashAndHome() {
        MainActivity activity = launch(null);
        WebView splash = activity.findViewById(R.id.activity_splash_webview);
        assertEquals("file:///android_asset/htmlapp/helpers/loading.html", shadowOf(splash).getLastLoadedUrl());
        ShadowWebView main = mainWebView(activity);
        assertEquals(HOME, main.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(main.getJavascriptInterface("Android") instanceof JsBridge);
        assertTrue(main.getDownloadListener() instanceof DownloadHandler);
        assertTrue(main.getWebChromeClient() instanceof MainChromeClient);
        assertTrue(main.getWebViewClient() instanceof MainWebViewClient);
    }

    @Test
    public void deepLinksLoadOnlyTheAppsOwnHost() {
        assertEquals(HOME + "some/page", mainWebView(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "some/page")))).getLastLoadedUrl());
        assertEquals(HOME, mainWebView(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/some/page")))).getLastLoadedUrl());
    }

    @Test
    public void offlineStartShowsErrorPageAndBackFinishes() {
        setOnline(false);
        MainActivity activity = launch(null);
        assertEquals("file:///android_asset/htmlapp/helpers/error.html", mainWebView(activity).getLastLoadedUrl());
        assertTrue(activity.offline);
        activity.adManager.adsEnabled = "false";
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyEndsNormally() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().finish();
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void toolbarShowsTitleAndHomeReloadsStartPage() {
        MainActivity activity = launch(null);
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertEquals("Ralrizo", toolbar.getTitle().toString());
        assertEquals("Home", toolbar.getMenu().findItem(android.R.id.home).getTitle().toString());
        activity.webView.loadUrl(HOME + "other");
        assertTrue(toolbar.getMenu().performIdentifierAction(android.R.id.home, 0));
        assertEquals(HOME, mainWebView(activity).getLastLoadedUrl());
    }

    @Test
    public void windowDecorActionBarIsAThemeConflict() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().setTheme(android.R.style.Theme_Material_Light);
        assertTrue(assertThrows(IllegalStateException.class, controller::create).getMessage().contains("window decor"));
    }

    @Test
    public void backCallbackCollapsesToolbarActionView() {
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        MainActivity activity = launch(null);
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        OnBackInvokedCallback callback = ((WindowOnBackInvokedDispatcher) activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()).getTopCallback();
        MenuItem item = toolbar.getMenu().add("Search").setActionView(new View(activity)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        assertTrue(item.expandActionView());
        callback.onBackInvoked();
        assertFalse(toolbar.hasExpandedActionView());
    }

    @Test
    public void pageLoadSequence() {
        MainActivity.pageLoaded = false;
        MainActivity activity = launch(null);
        WebView splash = activity.findViewById(R.id.activity_splash_webview);
        activity.swipeRefreshLayout.setRefreshing(true);
        mainWebView(activity).getWebViewClient().onPageFinished(activity.webView, HOME);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
        assertTrue(MainActivity.pageLoaded);
        mainWebView(activity).getWebViewClient().onPageStarted(activity.webView, HOME + "next", null);
        assertTrue(activity.swipeRefreshLayout.isRefreshing());
        setOnline(false);
        mainWebView(activity).getWebViewClient().onPageStarted(activity.webView, HOME + "next", null);
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
        assertFalse(activity.offline);
        mainWebView(activity).getWebViewClient().onLoadResource(activity.webView, HOME + "app.js");
        assertTrue(activity.offline);
    }

    @Test
    public void pullToRefreshReloads() {
        MainActivity activity = launch(null);
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeRefreshLayout);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        listener.onRefresh();
        assertEquals(1, mainWebView(activity).getReloadInvocations());
    }
}
