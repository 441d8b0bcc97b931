package compat;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrizo.ralrizo.MainActivity;

/**
 * Pull-to-refresh listener (kind 27): a pull reloads the main WebView.
 */
public final class ActionListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public ActionListener(int kind, MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.webView.reload();
    }
}
