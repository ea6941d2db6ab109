/*
 * Logs exceptions under the "Tuner" tag with their stack traces, and opens the system's details
 * screen for this app.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public class CommonUtils {
    private static final String TAG = "Tuner";

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    /** Opens this app's page in the system settings, where its permissions are granted. */
    public static void openPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // No NEW_TASK flag is added, so callers pass an Activity context.
        context.startActivity(intent);
    }
}
