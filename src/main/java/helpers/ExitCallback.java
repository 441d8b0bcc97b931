package helpers;

import android.app.Activity;

import ads.AdManager;

/**
 * Runs when an ad is done with: after the exit ad (TRUE) the activity finishes; after a scheduled
 * ad (FALSE) the next run is scheduled.
 */
public final class ExitCallback implements Runnable {
    public final AdManager adManager;
    public final Boolean exit;

    public ExitCallback(AdManager adManager, Boolean exit) {
        this.adManager = adManager;
        this.exit = exit;
    }

    @Override
    public void run() {
        // Unboxed here, so a null exit flag throws NullPointerException.
        if (exit) {
            ((Activity) adManager.context).finish();
        } else {
            // The same runnable is posted again, so the next ad comes one interval after this one
            // was done with.
            adManager.handler.postDelayed(adManager.adRunnable, adManager.interval);
        }
    }
}
