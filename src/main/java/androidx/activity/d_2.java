package androidx.activity;

import com.ralrizo.ralrizo.MainActivity;

/**
 * The first-run task (kind 10): records that the first run is done.
 */
public final class d_2 implements Runnable {
    public final MainActivity activity;

    public d_2(int kind, MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.prefs.edit().putBoolean("firstrun", false).apply();
    }
}
