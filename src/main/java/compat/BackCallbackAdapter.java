package compat;

import android.window.OnBackInvokedCallback;

/**
 * Passes a back press from the platform dispatcher to the delegate's current back callback.
 */
public final class BackCallbackAdapter implements OnBackInvokedCallback {
    private final ActionBarDelegate actionBarDelegate;

    public BackCallbackAdapter(ActionBarDelegate actionBarDelegate) {
        this.actionBarDelegate = actionBarDelegate;
    }

    @Override
    public void onBackInvoked() {
        // The callback is read at each press, so a later change is used without registering again;
        // with none set, the press does nothing.
        Runnable backCallback = actionBarDelegate.callback.backCallback;
        if (backCallback != null) {
            backCallback.run();
        }
    }
}
