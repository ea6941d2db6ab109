/*
 * One shared instance over the private "app_preferences" store. init(context) must run before
 * getInstance() returns anything but null, and TunerApplication.onCreate does that first. Each
 * getter reads one key with a default for when nothing is stored yet. Each setter writes with
 * apply(), which changes the value in memory at once and saves it to disk later.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app keeps between starts. custom_tuning and sort_list are left by the previous app
 * version under those keys.
 */
public class AppPreferences {
    private static AppPreferences instance;

    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new AppPreferences(context);
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    public long getMicRequestTime() {
        // Returns 0 when no time has been stored.
        return preferences.getLong("mic_request_time", 0);
    }

    public void setMicRequestTime(long time) {
        preferences.edit().putLong("mic_request_time", time).apply();
    }

    /**
     * Returns 0 until a count has been stored.
     */
    public int getConnectFailCount() {
        return preferences.getInt("connect_fail_count", 0);
    }

    public void setConnectFailCount(int count) {
        preferences.edit().putInt("connect_fail_count", count).apply();
    }

    public String getCustomTuning() {
        // Returns null when the key is absent; sort_list below behaves the same way.
        return preferences.getString("custom_tuning", null);
    }

    public String getSortList() {
        return preferences.getString("sort_list", null);
    }

    public boolean isFirstLaunch() {
        // Returns true until setFirstLaunch(false) is stored, which TunerApplication does on every
        // start.
        return preferences.getBoolean("first_launch", true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        preferences.edit().putBoolean("first_launch", firstLaunch).apply();
    }
}
