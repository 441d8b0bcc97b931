/*
 * Connects the swipe-to-refresh gesture to a reload of the activity's main WebView, reloading
 * whatever page it currently shows.
 */
package compat;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrizo.ralrizo.MainActivity;

/**
 * Pull-to-refresh listener: a pull reloads the main WebView.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public RefreshListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.webView.reload();
    }
}
