/*
 * Wraps the platform back-invocation API behind untyped parameters. getBackDispatcher fetches an
 * activity's dispatcher, registerBackCallback registers a BackCallbackAdapter for an
 * ActionBarDelegate and returns it, and unregisterBackCallback removes that callback from the same
 * dispatcher.
 */
package compat;

import android.app.Activity;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Objects;

public abstract class BackNavigationCompat {
    public static OnBackInvokedDispatcher getBackDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    public static OnBackInvokedCallback registerBackCallback(Object dispatcher, ActionBarDelegate actionBarDelegate) {
        Objects.requireNonNull(actionBarDelegate);
        BackCallbackAdapter backCallbackAdapter = new BackCallbackAdapter(actionBarDelegate);
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, backCallbackAdapter);
        return backCallbackAdapter;
    }

    public static void unregisterBackCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}
