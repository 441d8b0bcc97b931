package compat;

import android.app.ActionBar;

import queue.RequestQueueHolder;

/**
 * The action bar that the window decor supplies itself.
 */
public final class WindowDecorActionBar extends RequestQueueHolder {
    public final ActionBar actionBar;

    /**
     * Holds the platform bar; release() keeps the base class's no-op.
     */
    public WindowDecorActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }
}
