package scanner;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.HashMap;
import java.util.Map;

/**
 * A barcode scan to start from an activity; a null capture activity means the library's own.
 */
public final class ScanRequest {
    public final Activity activity;
    /**
     * Null means the library's own capture activity.
     */
    public Class<?> captureActivity;
    /**
     * A mutable map, filled after construction.
     */
    public final Map<String, Object> extras = new HashMap<>();
    /**
     * IntentIntegrator.REQUEST_CODE, which is 49374; scan results come back under it.
     */
    public final int requestCode = IntentIntegrator.REQUEST_CODE;

    public ScanRequest(Activity activity) {
        this.activity = activity;
    }
}
