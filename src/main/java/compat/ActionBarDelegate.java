package compat;

import android.app.Activity;
import android.view.Window;
import android.window.OnBackInvokedCallback;

import queue.RequestQueueHolder;

/**
 * Keeps the host's action bar, and registers the bar's back callback with the host's back
 * dispatcher while the bar has one.
 */
public final class ActionBarDelegate {
    /**
     * Kept as Object and cast to Activity wherever it is used.
     */
    public final Object host;
    public CharSequence title;
    public RequestQueueHolder actionBar;
    public Object listener;
    public final Callback callback;
    /**
     * Non-null only while a back callback is registered with the dispatcher, so that refresh()
     * never registers twice.
     */
    private OnBackInvokedCallback registeredBackCallback;

    public ActionBarDelegate(Activity host) {
        this.host = host;
        this.title = host.getTitle();
        // The window callback is captured now; a bar's menu creation and clicks are forwarded to
        // it later.
        this.callback = new Callback(host.getWindow().getCallback());
    }

    /** The host's window callback, and the back callback of the current bar. */
    public static final class Callback {
        public final Window.Callback windowCallback;
        public Runnable backCallback;

        Callback(Window.Callback windowCallback) {
            this.windowCallback = windowCallback;
        }
    }

    /** Installs the window decor; a bar that the decor supplies itself is recorded as the bar. */
    public void ensureSubDecor() {
        Activity activity = (Activity) host;
        // getDecorView() installs the decor as a side effect, after which getActionBar() reports
        // the theme's own bar.
        activity.getWindow().getDecorView();
        if (activity.getActionBar() != null) {
            // Stays unset when the theme supplies no bar.
            actionBar = new WindowDecorActionBar(activity.getActionBar());
        }
    }

    /**
     * Call this after changing callback.backCallback: it registers once when a callback appears
     * and unregisters once when it is cleared.
     */
    public void refresh() {
        Object dispatcher = BackNavigationCompat.getBackDispatcher((Activity) host);
        if (callback.backCallback != null && registeredBackCallback == null) {
            registeredBackCallback = BackNavigationCompat.registerBackCallback(dispatcher, this);
        } else if (callback.backCallback == null && registeredBackCallback != null) {
            BackNavigationCompat.unregisterBackCallback(dispatcher, registeredBackCallback);
            registeredBackCallback = null;
        }
    }
}
