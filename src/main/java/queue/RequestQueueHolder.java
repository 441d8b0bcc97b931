package queue;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Base of the action bars, and the maker of the app's Volley request queues.
 */
public abstract class RequestQueueHolder {
    /** Drops the bar's listeners before it is replaced. */
    public void release() {
    }

    /**
     * Every call makes and starts a new queue; nothing is shared between calls.
     */
    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context);
    }
}
