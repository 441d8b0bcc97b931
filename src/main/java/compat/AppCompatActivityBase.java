package compat;

import android.app.Activity;

/**
 * Base of the app's activity: holds the one action bar delegate, made on first use.
 */
public abstract class AppCompatActivityBase extends Activity {
    private ActionBarDelegate actionBarDelegate;

    /**
     * The delegate is made on the first call, so the title and window callback it reads are the
     * ones current at that call.
     */
    public ActionBarDelegate getActionBarDelegate() {
        if (actionBarDelegate == null) {
            actionBarDelegate = new ActionBarDelegate(this);
        }
        return actionBarDelegate;
    }
}
