// Stand-in for the ad network's interstitial manager (an ad service, not rebuilt): showInterstitial
// shows a plain placeholder interstitial, a dialog with the word "Ad", over the attached activity.
package ads;

import android.app.Activity;
import android.app.AlertDialog;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    private Activity activity;

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void showInterstitial() {
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Ad")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public void destroy() {
        activity = null;
    }
}
