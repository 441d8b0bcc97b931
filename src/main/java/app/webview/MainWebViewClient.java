/*
 * A WebViewClient whose behaviour is chosen by the integer kind. For kind 0 the host is treated as
 * a MainActivity: page events drive its refresh spinner, its offline flag and the swap from the
 * splash view to the main view. Link clicks are sent to a QR scanner, the mail app, the dialer or
 * other apps. For any other kind, every link is handed to an external ACTION_VIEW app, and the
 * other callbacks defer to the base class. The static MainActivity.pageLoaded flag is shared
 * state: onPageFinished sets it and onPageStarted reads it.
 */
package app.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.ralrizo.ralrizo.MainActivity;
import com.ralrizo.ralrizo.R;

import java.net.URISyntaxException;
import java.util.Map;

import scanner.ScanRequest;

public final class MainWebViewClient extends WebViewClient {
    
    /**
     * Selects the branch taken in every callback; only 0 has special handling, and every other
     * value takes the default path.
     */
    public final int kind;
    /**
     * For kind 0 this must be a MainActivity, since every kind-0 branch casts it without checking.
     */
    public final Object host;
    
    public MainWebViewClient(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }
    
    @Override
    public void onLoadResource(WebView view, String url) {
        switch (kind) {
            case 0:
        // Runs for each resource the page requests, so the flag is checked often; it is only ever
        // set to true here, never cleared.
        final MainActivity activity = (MainActivity) host;
        // Without a connection, mark the activity as offline
        if (!MainActivity.isNetworkAvailable(activity)) {
            activity.offline = true;
        }
        break;
            default:
        super.onLoadResource(view, url);
            
        }
    }
    
    
    @Override
    public void onPageFinished(WebView view, String url) {
        switch (kind) {
            case 0:
        final MainActivity activity = (MainActivity) host;
        // Passes the activity's own WebView to the base class rather than the view argument.
        super.onPageFinished(activity.webView, url);
        activity.swipeRefreshLayout.setRefreshing(false);
        // Hides the splash WebView and reveals the main one once any page finishes loading.
        activity.findViewById(R.id.activity_splash_webview).setVisibility(View.GONE);
        activity.findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);
        // From now on, onPageStarted shows the refresh spinner for later loads.
        MainActivity.pageLoaded = true;
        break;
            
        }
    }
    
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (kind) {
            case 0:
        
        // http or https
        if (url.startsWith("https") || url.startsWith("http")) return false;
        // QR CODE
        if (url.startsWith("qrcode://")) {
            MainActivity activity = (MainActivity) host;
            ScanRequest scanRequest = new ScanRequest(activity);
            // Falls back to the ZXing CaptureActivity when ScanRequest leaves no capture class.
            if (scanRequest.captureActivity == null) {
                scanRequest.captureActivity = CaptureActivity.class;
            }
            Class<?> captureActivity = scanRequest.captureActivity;
            Activity scanActivity = scanRequest.activity;
            Intent intent = new Intent(scanActivity, captureActivity);
            intent.setAction("com.google.zxing.client.android.SCAN");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Copy the extra scan options into the intent
            for (Map.Entry<String, Object> entry : scanRequest.extras.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Each extra goes in under its own type where Intent has a matching overload; any
                // other type is stored as its toString() text.
                if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else if (value instanceof Long) {
                    intent.putExtra(key, (Long) value);
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof Double) {
                    intent.putExtra(key, (Double) value);
                } else if (value instanceof Float) {
                    intent.putExtra(key, (Float) value);
                } else if (value instanceof Bundle) {
                    intent.putExtra(key, (Bundle) value);
                } else {
                    intent.putExtra(key, value.toString());
                }
            }
            // The scan result returns to the activity's onActivityResult with this request code.
            scanActivity.startActivityForResult(intent, scanRequest.requestCode);
        } else
        // mailto
        if (url.startsWith("mailto:")) {
            Uri uri = Uri.parse(url);
            // If no app handles the address, the exception is swallowed and the click does
            // nothing.
            try { ((MainActivity) host).startActivity(new Intent(Intent.ACTION_SENDTO, uri)); } catch (ActivityNotFoundException e) { }
        } else
        // tel
        if (url.startsWith("tel:")) {
            Uri uri = Uri.parse(url);
            try { ((MainActivity) host).startActivity(new Intent(Intent.ACTION_DIAL, uri)); } catch (ActivityNotFoundException e) { }
        } else
        // intent
        if (url.startsWith("intent:")) {
            // The raw URI is tried first as a plain ACTION_VIEW; only if no app resolves it is it
            // parsed as an intent: URI.
            Uri uri = Uri.parse(url);
            PackageManager packageManager = ((MainActivity) host).getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            if (intent.resolveActivity(packageManager) != null) {
                ((MainActivity) host).startActivity(intent);
                return true;
            }
            Intent intentMarket;
            try {
                // Clearing the component and selector and adding BROWSABLE limits the match to
                // activities that accept browser links.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                
                if (intent.resolveActivity(((MainActivity) host).getPackageManager()) != null) {
                    ((MainActivity) host).startActivity(intent);
                    return true;
                }
                // If the target app is missing, the store page for its package is opened instead.
                intentMarket = new Intent(Intent.ACTION_VIEW).setData( Uri.parse("market://details?id=" + intent.getPackage()) );
                if (intentMarket.resolveActivity(packageManager) != null) {
                    ((MainActivity) host).startActivity(intentMarket);
                    return true;
                }
                // As a last step, the intent's browser_fallback_url extra, if present, is loaded
                // in this same WebView.
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                if (fallbackUrl != null) view.loadUrl(fallbackUrl);
                return true;
            } catch (URISyntaxException e) {
                
            }
            
        }
        // Reached for qrcode, mailto, tel, unrecognised schemes and a malformed intent: URI;
        // returning true stops the WebView from loading any of them.
        return true;
            default:
        
        Uri webpage = Uri.parse(url);
        
        // Opens nothing if no app can view the URL; the return value keeps the WebView from loading it.
        try { view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, webpage)); } catch (ActivityNotFoundException e) { }
        
        return true;
            
        }
    }
    
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (kind) {
            case 0:
        super.onPageStarted(view, url, favicon);
        // checking.. show swipe
        if (MainActivity.pageLoaded) ((MainActivity) host).swipeRefreshLayout.setRefreshing(true);
        // if no network, hide swipe
        if (!MainActivity.isNetworkAvailable((MainActivity) host)) ((MainActivity) host).swipeRefreshLayout.setRefreshing(false);
        break;
            default:
        super.onPageStarted(view, url, favicon);
            
        }
    }
    
    
}
