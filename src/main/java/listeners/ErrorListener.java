package listeners;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import compat.ResultHolder;

/**
 * A failed ad request runs the request's callback, as a closed ad would.
 */
public final class ErrorListener implements Response.ErrorListener {
    public final ResultHolder resultHolder;

    public ErrorListener(ResultHolder resultHolder) {
        this.resultHolder = resultHolder;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any failure runs the same callback as a closed ad, so scheduling goes on and an exit
        // still finishes.
        resultHolder.callback.run();
    }
}
