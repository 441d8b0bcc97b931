/*
 * Reads the ad settings from string resources and, when the enabled flag is exactly "true", posts
 * requestAd on a main-thread handler after one interval. Each run sends a GET for ads.json. Its
 * success and error listeners share one ResultHolder whose ExitCallback, built with FALSE, posts
 * the runnable again. The next request is therefore only scheduled once the current ad is
 * dismissed, answers with no url, or fails.
 */
package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.AdListener;

import com.android.volley.Request;
import com.ralrizo.ralrizo.MainActivity;
import com.ralrizo.ralrizo.R;

import compat.ResultHolder;
import helpers.ExitCallback;
import listeners.ErrorListener;
import queue.RequestQueueHolder;
import requests.JsonRequest;

/**
 * The ad settings from res/values, and the scheduled ad runs: while ads are on, an ad from
 * ads.json is shown every interval.
 */
public final class AdManager {
    public final Context context;
    public String adsEnabled;
    public String baseUrl;
    public String paramAi;
    public String paramIk;
    public String paramSi;
    /**
     * Delay in milliseconds, as postDelayed takes it; it is parsed once here, so a non-numeric
     * resource makes construction throw NumberFormatException.
     */
    public final long interval;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so pending posts of it can be found or cancelled on the handler by
     * identity.
     */
    public final Runnable adRunnable = this::requestAd;

    public AdManager(MainActivity activity) {
        this.context = activity;
        this.adsEnabled = activity.getString(R.string.ads_enabled);
        this.baseUrl = activity.getString(R.string.ads_base_url);
        this.paramAi = activity.getString(R.string.ads_ai);
        this.paramIk = activity.getString(R.string.ads_ik);
        this.paramSi = activity.getString(R.string.ads_si);
        this.interval = Long.parseLong(activity.getString(R.string.ads_interval));
        // The comparison is case-sensitive against the literal, so "True" or any other value
        // leaves nothing scheduled, though every setting is still read.
        if (adsEnabled.equals("true")) {
            handler.postDelayed(adRunnable, interval);
        }
    }

    private void requestAd() {
        ResultHolder resultHolder = new ResultHolder();
        // FALSE makes the callback reschedule adRunnable instead of finishing the activity; it is
        // set before the request is queued so either listener can run it.
        resultHolder.callback = new ExitCallback(this, Boolean.FALSE);
        String requestUrl = baseUrl + "ads.json?ai=" + paramAi + "&ik=" + paramIk + "&si=" + paramSi;
        // A new Volley queue is made for each request; with exit FALSE the dialog's negative
        // button reads "Close".
        RequestQueueHolder.newRequestQueue(context).add(new JsonRequest(Request.Method.GET, requestUrl, new AdListener(resultHolder, Boolean.FALSE, context), new ErrorListener(resultHolder)));
    }
}
