/*
 * Turns the ad server's JSON answer into one of two outcomes: an immediate run of the shared
 * callback when there is no url, or an alert dialog. The dialog's dismissal, by any button or by
 * cancelling, runs that callback, so the ad flow continues whatever the user chooses.
 */
package androidx.activity.result;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Response;

import compat.ResultHolder;

import org.json.JSONObject;

/**
 * Shows the ad server's answer, {"title": ..., "url": ...}, in a dialog; the dialog's dismissal,
 * or an answer with no url, runs the request's callback.
 */
public final class AdListener implements Response.Listener<JSONObject> {
    public final ResultHolder resultHolder;
    public final Boolean exit;
    public final Context context;

    public AdListener(ResultHolder resultHolder, Boolean exit, Context context) {
        this.resultHolder = resultHolder;
        this.exit = exit;
        this.context = context;
    }

    @Override
    public void onResponse(JSONObject ad) {
        // A null fallback lets the check below catch an answer without a "url" key, such as "{}".
        String url = ad.optString("url", null);
        if (url == null) {
            resultHolder.callback.run();
            return;
        }
        // Open starts a view intent for the url and also closes the dialog, reaching the dismiss
        // listener. The negative label follows exit: "Exit" for the exit ad, "Close" for scheduled
        // ones.
        new AlertDialog.Builder(context)
                .setTitle(ad.optString("title"))
                .setPositiveButton("Open", (dialog, which) -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .setNegativeButton(exit ? "Exit" : "Close", null)
                .setOnDismissListener(dialog -> resultHolder.callback.run())
                .show();
    }
}
