/*
 * Volley JSON object request that never sends a body, taking only method, URL and listeners.
 */
package requests;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JSON object request with no body.
 */
public final class JsonRequest extends JsonObjectRequest {
    public JsonRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The null request body means nothing is written, which suits the GET used for ads.
        super(method, url, null, listener, errorListener);
    }
}
