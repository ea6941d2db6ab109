/*
 * Opens a URL in whichever app handles it, and checks whether a package is installed by asking the
 * package manager for its info.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppLauncher {
    /** Opens the URL in the app that handles it. */
    public static void openApp(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when the context is not an Activity, such as the Application; without it Android
        // refuses to start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ActivityNotFoundException when no installed app handles the URL.
        context.startActivity(intent);
    }

    public static boolean isInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Only this exception counts as not installed; any other exception still propagates.
            return false;
        }
    }
}
