/*
 * Drives MainActivity's method channel through Phone and checks replies and side effects against a
 * local ConfigServer serving stubs/server/settings.json. The server is started once for the class
 * and stopped after it, so every test reads the same served settings, and the expected tips text,
 * video link and banner flags follow that file. Reports land in ConfigServer.reports, a static
 * list the server thread fills, which is why the report test polls and uses containsAll. The
 * connection test stops the server and starts a new one in its finally block, so the field still
 * holds a running server for later tests and stopServer.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;
import com.welridex.erhutuner.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import config.AppConfig;
import io.flutter.embedding.engine.dart.DartExecutor;
import server.ConfigServer;
import store.AppPreferences;
import store.AppState;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Static so startServer, stopServer and the connection test, which swaps in a new server,
     * share one instance bound to ConfigServer.PORT.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The path is relative, so it resolves against the working directory and the tests must
        // run from the project root; binding the same port again while this server runs would
        // throw.
        server = ConfigServer.start(Path.of("stubs/server/settings.json"));
    }

    @AfterClass
    public static void stopServer() {
        // Delay 0 stops at once without waiting for open exchanges; this stops whichever server
        // the connection test left in the field.
        server.stop(0);
    }

    @Test
    public void channelsAnswerFromTheServedSettings() {
        MainActivity activity = Phone.start();

        assertEquals(true, Phone.call(activity, "initTuner", null));
        // An unknown method must reach notImplemented, which DartExecutor records as
        // NOT_IMPLEMENTED, not a success with null.
        assertEquals(DartExecutor.NOT_IMPLEMENTED, Phone.call(activity, "noSuchMethod", null));
        // These three expectations, down to the flags true, true, false, must match settings.json;
        // editing that file breaks them.
        assertEquals("Tune the inner string to D and the outer string to A.", Phone.call(activity, "getTipsText", null));
        assertEquals("https://example.com/erhu-tuning.mp4", Phone.call(activity, "getInstructionVideoUrl", null));
        assertEquals(List.of(true, true, false), Phone.call(activity, "getBannerDisplayInfo", null));
    }

    @Test
    public void installedShopsAndStoredTuningAnswer() {
        Application application = RuntimeEnvironment.getApplication();
        // Only one shop package is installed, so isTbInst is expected to be true and isJdInst
        // false.
        shadowOf(application.getPackageManager()).addPackage("com.taobao.taobao");
        // Mode 0 is the private mode; the value is written before the application's onCreate runs
        // again and the activity starts.
        application.getSharedPreferences("app_preferences", 0).edit().putString("custom_tuning", "D4 A4").apply();
        application.onCreate();
        MainActivity activity = Phone.start();

        assertEquals(false, Phone.call(activity, "isJdInst", null));
        assertEquals(true, Phone.call(activity, "isTbInst", null));
        // The stored preference is expected back as a one-key JSON object, key and value as
        // written above.
        assertEquals("{\"custom_tuning\":\"D4 A4\"}", Phone.call(activity, "getLastVersionConfig", null));
    }

    @Test
    public void reportsReachTheServer() {
        MainActivity activity = Phone.start();
        Phone.call(activity, "reportError", Map.of("errorInfo", "bad tempo"));
        Phone.call(activity, "reportCrash", Map.of("crashInfo", "null pointer"));

        // Reports may arrive after the calls return, so this polls: at most 100 waits of 20 ms,
        // about two seconds, ending once two bodies are in.
        for (int i = 0; i < 100 && ConfigServer.reports.size() < 2; i++) {
            Phone.waitMs(20);
        }
        // reportError posts type "0" and reportCrash type "1", each with its info; containsAll
        // ignores order and any earlier entries in the static list.
        assertTrue(ConfigServer.reports.containsAll(List.of("{\"type\":\"0\",\"info\":\"bad tempo\"}", "{\"type\":\"1\",\"info\":\"null pointer\"}")));
    }

    @Test
    public void linksStartTheirIntents() {
        Application application = RuntimeEnvironment.getApplication();
        // A package with a launcher activity, so a launch intent resolves for it and openAppStore
        // can open it directly.
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Main");
        shadowOf(application.getPackageManager()).addPackage(store.getPackageName());
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(store, launcher);
        MainActivity activity = Phone.start();

        // getNextStartedActivity takes started intents one at a time, so each check must follow
        // its own call in this order.
        assertEquals(true, Phone.call(activity, "openApp", Map.of("url", "https://example.com/shop")));
        assertEquals("https://example.com/shop", shadowOf(activity).getNextStartedActivity().getDataString());
        Phone.call(activity, "openNativeWeb", Map.of("url", "https://example.com/help"));
        assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getStringExtra("contentUrl"));
        // A package that is not installed: true, and a market details intent for that id.
        assertEquals(true, Phone.call(activity, "openAppStore", Map.of("appStoreUrl", "com.example.other")));
        assertEquals("market://details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
        // The installed package: false, and its launcher component is started instead.
        assertEquals(false, Phone.call(activity, "openAppStore", Map.of("appStoreUrl", store.getPackageName())));
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getComponent());
        // Rating uses the app's own id, which differs from this test's Java package.
        assertEquals(true, Phone.call(activity, "openAppStoreAndScore", null));
        assertEquals("market://details?id=com.welridex.erhutuner", shadowOf(activity).getNextStartedActivity().getDataString());

        // wai is set: the start registered the app with the WeChat SDK, and openMp hands it the request.
        assertTrue(shadowOf(application).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")));
        assertEquals(true, Phone.call(activity, "openMp", Map.of("appId", "gh_0123456789ab")));
    }

    @Test
    public void adsFollowTheirFlagsAndFirstLaunch() {
        Phone.grant();
        MainActivity activity = Phone.start();
        // First launch: no dialog after 1.6 s, and the start has cleared AppState.firstLaunch.
        Phone.waitMs(1600);
        assertNull("no ad on first launch", ShadowDialog.getLatestDialog());
        assertEquals(false, AppState.firstLaunch);

        Phone.call(activity, "eMp", null);
        Phone.waitMs(1100);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // With mdi at "0" a second eMp adds no interstitial, so the count stays at 1.
        AppConfig.current.mdi = "0";
        Phone.call(activity, "eMp", null);
        Phone.waitMs(1100);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A later start shows one more ad, even though mdi is still "0".
        Phone.start();
        Phone.waitMs(1600);
        assertEquals("a later launch shows one", 2, ShadowDialog.getShownDialogs().size());

        Phone.call(activity, "adClickEvent", Map.of("eventId", "banner", "aid", "7"));
        // The log is expected to hold eventId and aid joined by an underscore, banner_7 for these
        // arguments.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(log -> log.msg.contains("banner_7")));
    }

    @Test
    public void threeUnreachableStartsInARowShowTheDialog() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Phone.waitMs(2100);
        // Seeded at 1 with the server stopped, so the two unreachable starts below raise the count
        // to 2, then 3.
        AppPreferences.getInstance().setConnectFailCount(1);
        server.stop(0);
        try {
            for (int count = 2; count <= 3; count++) {
                application.onCreate();
                Phone.start();
                Phone.waitMs(2100);
                assertEquals(count, AppPreferences.getInstance().getConnectFailCount());
                // The canNotConnectToServer dialog must be absent at count 2 and shown at 3.
                assertEquals(count == 3, ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> Phone.texts(dialog.getWindow().getDecorView())
                        .stream().anyMatch(view -> view.getText().toString().equals(application.getString(R.string.canNotConnectToServer)))));
            }
            Phone.click("OK");
            // ShadowProcess records the kill instead of ending the test JVM.
            assertTrue("OK ends the process", ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            // In finally, so a failed assertion still leaves a running server for later tests and
            // stopServer; the port is free after the stop(0) above.
            server = ConfigServer.start(Path.of("stubs/server/settings.json"));
        }
        // With the server back, one more start must take the count from 3 to 0.
        application.onCreate();
        Phone.start();
        Phone.waitMs(2100);
        assertEquals("a start that reaches it resets the count", 0, AppPreferences.getInstance().getConnectFailCount());
    }
}
