package androidx.activity;

import com.ralrizo.ralrizo.MainActivity;

/**
 * The first-run task: records that the first run is done.
 */
public final class FirstRunTask implements Runnable {
    public final MainActivity activity;

    public FirstRunTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // apply() writes in the background, so a read right after this may still see the old
        // value.
        activity.prefs.edit().putBoolean("firstrun", false).apply();
    }
}
