/*
 * Exposes one method to the page's JavaScript that returns MainActivity's screen-resolution
 * string.
 */
package app.webview;

import android.webkit.JavascriptInterface;

import com.ralrizo.ralrizo.MainActivity;

/**
 * The page's Android object.
 */
public final class JsBridge {
    private final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The annotation is what makes this method callable from the page.
     */
    @JavascriptInterface
    public String getScreenResolution() {
        return MainActivity.getScreenResolution(activity);
    }
}
