package compat;

import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import queue.RequestQueueHolder;

/**
 * The toolbar as the action bar: shows the title and the host's options menu, and sends the
 * menu's clicks to the host.
 */
public final class ToolbarActionBar extends RequestQueueHolder {
    public final Toolbar toolbar;
    /** Collapses the toolbar's expanded action view. */
    public final Runnable backCallback;

    public ToolbarActionBar(Toolbar toolbar, CharSequence title, ActionBarDelegate.Callback callback) {
        this.toolbar = toolbar;
        // Bound to this toolbar, so it collapses only this toolbar's expanded action view.
        this.backCallback = toolbar::collapseActionView;
        toolbar.setTitle(title);
        // The host fills the toolbar's menu once, here; later changes to the options menu are not
        // rebuilt.
        callback.windowCallback.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu());
        // The host's result tells the toolbar whether the click was handled.
        toolbar.setOnMenuItemClickListener(item -> callback.windowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
    }

    /**
     * Clearing the listener stops a replaced toolbar from still sending clicks to the host.
     */
    @Override
    public void release() {
        toolbar.setOnMenuItemClickListener(null);
    }
}
