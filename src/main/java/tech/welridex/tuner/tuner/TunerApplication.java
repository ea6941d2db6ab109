/*
 * Sets up the shared stores before any activity starts. It loads the preferences, records whether
 * this is the first launch and clears that flag for later starts, and checks whether two packages
 * are installed. It then fetches the remote settings off the main thread; the main-thread callback
 * either installs them as AppConfig.current or logs the error, and sets serverReachable either
 * way.
 */
package tech.welridex.tuner.tuner;

import android.app.Application;
import android.content.Context;

import com.welridex.erhutuner.R;

import config.AppConfig;
import store.AppPreferences;
import store.AppState;
import task.JobCallback;
import task.Tasks;
import util.AppLauncher;
import util.CommonUtils;

public class TunerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        AppPreferences.init(this);
        // Read before the write on the next line, otherwise firstLaunch would always come out
        // false.
        AppState.firstLaunch = AppPreferences.getInstance().isFirstLaunch();
        AppPreferences.getInstance().setFirstLaunch(false);
        AppState.jdInstalled = AppLauncher.isInstalled("com.jingdong.app.mall", this);
        AppState.tbInstalled = AppLauncher.isInstalled("com.taobao.taobao", this);

        // null marks the fetch as pending; Phone.start() in the tests waits for it to change.
        AppState.serverReachable = null;
        // Must be set before fetch() builds its URL from it.
        AppConfig.serverUrl = getString(R.string.server_url);
        Tasks.execute(this, AppConfig::fetch, new JobCallback<AppConfig>() {
            @Override
            public void onError(Context context, Exception e) {
                CommonUtils.logException(e);
                AppState.serverReachable = false;
            }

            @Override
            public void onSuccess(Context context, AppConfig config) {
                AppConfig.current = config;
                AppState.serverReachable = true;
            }
        });
    }
}
