/*
 * Thin static wrappers over the platform's runtime permission check and request.
 */
package permissions;

import android.app.Activity;
import android.content.Context;

/**
 * Only static helpers; the private constructor prevents instances.
 */
public final class PermissionCompat {
    private PermissionCompat() {
    }

    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult carrying the same
     * requestCode.
     */
    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
