/*
 * Hosts the Flutter UI and connects it to native pitch tuning, the metronome, the microphone
 * permission flow, ads, sharing and app launching. configureFlutterEngine builds the engines and
 * tuner, opens four message channels and one method channel, and only then settles the microphone
 * path. After that, Flutter drives the work through onMethodCall. Pitch readings, metronome beats
 * and permission states go back over the message channels; beats are found by an 8 ms timer that
 * compares queued beat events with the audio playback head. One main-thread Handler runs the
 * delayed steps, and each scheduler removes its pending message first, so repeated requests
 * collapse into one.
 */
package tech.welridex.tuner.tuner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welridex.erhutuner.R;
import com.umeng.analytics.MobclickAgent;

import ads.AdManager;
import ads.BannerViewFactory;

import config.AppConfig;

import instrument.InstrumentPlayer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import metronome.BeatEvent;
import metronome.Metronome;
import metronome.MetronomeListener;
import metronome.MetronomeSounds;

import model.BeatPattern;
import model.TuningConfig;

import pitch.PitchListener;
import pitch.PitchTuner;

import report.ErrorReporter;

import sound.CorrectSoundPlayer;

import store.AppPreferences;
import store.AppState;

import task.BackgroundJob;
import task.JobCallback;
import task.Tasks;

import tech.welridex.tuner.tuner.activity.WA;

import util.AppLauncher;
import util.CommonUtils;
import util.JsonUtils;

public class MainActivity extends FlutterActivity implements PitchListener, MetronomeListener {

    /**
     * Carries the tuner's pitch maps (code, fq, avg) from sendTunerFrequency to Flutter.
     */
    BasicMessageChannel<Object> pdMessageChannel;
    /**
     * Carries the bare count passed to onMessage.
     */
    BasicMessageChannel<Object> emMessageChannel;
    /**
     * Carries one BeatMessage per beat that sendBeat dispatches.
     */
    BasicMessageChannel<Object> metronomeMessageChannel;
    /**
     * Carries permission-flow signals: biz 0 from markMicWarned, biz 1 when the system prompt is
     * requested, and biz 2 when its result returns.
     */
    BasicMessageChannel<Object> bizMessageChannel;

    private static final int TORCH_OFF_MESSAGE = 1;
    private static final int SCHEDULE_AD_MESSAGE = 2;
    private static final int AD_DELAY_MESSAGE = 3;
    private static final int CLEAR_FIRST_LAUNCH_MESSAGE = 5;
    private static final int REQUEST_MIC_PERMISSION_MESSAGE = 6;
    /**
     * Created in the constructor with the no-argument Handler constructor, so it is bound to the
     * looper of the thread that builds the activity. Every delayed step is one of the message
     * codes above, switched on in handleMessage.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler;
    private IWXAPI wxApi;
    private BroadcastReceiver wxRefreshReceiver;

    /**
     * Set only by stopTuner; the startTuner call restarts the tuner only once this is true.
     */
    private boolean tunerStopped = false;
    private PitchTuner tuner;
    /**
     * True when the microphone is denied at startup and config ttd is "1". Flutter reads it
     * through isNeedShowMicPermissionPage, and it stops configureFlutterEngine from requesting the
     * permission itself.
     */
    private boolean showMicPermissionPage = false;
    private boolean cameraPermissionPending = true;

    /**
     * Set by markMicWarned once a recent request was already refused; Flutter reads it through
     * isNeedShowMicPermissionWarn.
     */
    private boolean micPermissionWarned = false;

    String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
    String[] micPermissions = new String[]{Manifest.permission.RECORD_AUDIO};

    /**
     * Template engine: tempo, pattern and beat count are set here so each fresh copy made by
     * resetPlayingMetronome inherits them.
     */
    Metronome metronomeEngine;
    /**
     * The engine that actually plays and that the timer and sendBeat read; it is replaced with a
     * new copy on every stop.
     */
    Metronome playingMetronome;
    private Timer tickTimer;
    /**
     * Beat-1 options set from the "v" and "f" arguments of setMetronomeTempoBPM; only the value 1
     * makes sendBeat vibrate or flash.
     */
    private Integer vibrateBeat = 0;
    private Integer flashBeat = 0;

    private boolean ready = true;

    public MainActivity() {
        messageHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case TORCH_OFF_MESSAGE:
                        turnTorchOff();
                        break;
                    case SCHEDULE_AD_MESSAGE:
                        scheduleInterstitialAd();
                        break;
                    case AD_DELAY_MESSAGE:
                        AdManager.getInstance().showInterstitial();
                        break;
                    case REQUEST_MIC_PERMISSION_MESSAGE:
                        requestMicPermission();
                        break;
                    case CLEAR_FIRST_LAUNCH_MESSAGE:
                        clearFirstLaunch();
                        break;
                }
            }
        };
    }

    /**
     * Sounds are initialised before any Metronome is built. The timer starts here, so beat polling
     * runs for the activity's whole life, not only while a metronome plays.
     */
    private void initEngines() {
        MetronomeSounds.init(this);
        metronomeEngine = new Metronome();
        metronomeEngine.setListener(this);
        // playingMetronome is the copy that plays, and metronomeEngine is the template. The beat
        // count of 4 below is set after the copy is made, so playingMetronome only gets it when
        // resetPlayingMetronome copies the template again.
        playingMetronome = metronomeEngine.copy();
        startTimer();

        metronomeEngine.setBeatCount(4);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // Keeps the display on while the activity is shown, so it does not sleep during tuning or
        // metronome use.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AdManager.getInstance().attach(this);
        // Read once here; the same value decides showMicPermissionPage and is passed to
        // handleMicPermission at the end.
        boolean micGranted = hasMicPermission();

        if (!micGranted &&
                "1".equals(AppConfig.current.ttd)) {
            showMicPermissionPage = true;
        }

        // Order matters: the engines and the tuner must exist before the channel handlers below
        // can reach them.
        initEngines();
        initAsyncTasks();
        initTunerController();

        GeneratedPluginRegistrant.registerWith(flutterEngine);

        flutterEngine.getPlatformViewsController()
                .getRegistry()
                .registerViewFactory("tech.welridex.tuner/gromore_banner", new BannerViewFactory(this.getFlutterEngine().getDartExecutor().getBinaryMessenger(), this));

        // The four message channels share the engine's binary messenger and the standard codec, so
        // the maps, numbers and booleans sent on them arrive as plain values on the Flutter side.
        pdMessageChannel = new BasicMessageChannel<>(this.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/pd_message_channel", StandardMessageCodec.INSTANCE);
        emMessageChannel = new BasicMessageChannel<>(this.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/em_message_channel", StandardMessageCodec.INSTANCE);
        metronomeMessageChannel = new BasicMessageChannel<>(this.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/metronome_message_channel", StandardMessageCodec.INSTANCE);
        bizMessageChannel = new BasicMessageChannel<>(this.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/biz_message_channel", StandardMessageCodec.INSTANCE);

        // Every Flutter method call on this channel is dispatched by onMethodCall.
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/method_channel").setMethodCallHandler((call, result) -> onMethodCall(call, result));

        if (!TextUtils.isEmpty(AppConfig.current.wai)) {
            registerWxApp();
        }
        // Runs last because starting the tuner or warning about the permission sends on
        // pdMessageChannel or bizMessageChannel, which are only assigned above. Passing
        // !showMicPermissionPage means a denied microphone is not requested here when the
        // permission page is to be shown.
        handleMicPermission(micGranted, !showMicPermissionPage);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 257 only clears cameraPermissionPending; no request in this class uses it.
        if (requestCode == 257) {
            cameraPermissionPending = false;
            noOp();

        } else if (requestCode == 258) {
            try {
                bizMessageChannel.send(new HashMap<String, Object>() {{
                    put("biz", 2);
                }});
            } catch (Exception e) {
                CommonUtils.logException(e);
            }

            checkMicPermission();
        }
    }

    /**
     * Granted starts the tuner and ad scheduling. A denial is followed up only when
     * requestIfDenied is true; otherwise nothing happens and Flutter is left to call
     * checkMicPermission later.
     */
    private void handleMicPermission(boolean micGranted, boolean requestIfDenied) {
        if (micGranted) {
            startTunerAndAds();
        } else if (requestIfDenied) {
            resumeOrRequestPermission();
        }
    }

    /**
     * Registers the app id from config wai with the WX API and registers it again whenever the
     * refresh broadcast arrives. The receiver is stored so onDestroy can unregister it.
     */
    private void registerWxApp() {
        //  微信注册
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.current.wai, true);
        wxApi.registerApp(AppConfig.current.wai);
        registerReceiver(wxRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp(AppConfig.current.wai);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private void initTunerController() {
        // The activity is both context and PitchListener, so readings come back through onPitch.
        tuner = new PitchTuner(this, this);
    }

    /**
     * Cases that end in break share the final result.success(true); cases that reply themselves
     * return at once, and unknown methods get notImplemented. Exceptions are caught per case, so a
     * failing handler still replies.
     */
    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "checkMicPermission":
                checkMicPermission();
                break;

            // The two report cases differ only in the argument key and the second value passed to
            // ErrorReporter; a failure while reporting is dropped.
            case "reportError": {
                try {
                    ErrorReporter.report(call.argument("errorInfo"),
                            "0");
                } catch (Exception e) {
                    // ignored
                }

                break;
            }

            case "reportCrash": {
                try {
                    ErrorReporter.report(call.argument("crashInfo"),
                            "1");
                } catch (Exception e) {
                    // ignored
                }

                break;
            }

            // Both engines get the new tempo and pattern: the playing copy changes at once, and
            // the template keeps it for the copy made on the next stop. The steps run in order, so
            // an exception in a later step leaves earlier settings applied.
            case "setMetronomeTempoBPM":
                try {
                    metronomeEngine.setTempo(call.argument("tempoBPM"));
                    playingMetronome.setTempo(call.argument("tempoBPM"));

                    // mbp is a JSON BeatPattern; when it is absent the current pattern stays. A
                    // missing v or f likewise keeps the earlier vibrate or flash setting.
                    String mbpJson = call.argument("mbp");
                    if (mbpJson != null) {
                        BeatPattern beatPattern = JsonUtils.fromJson(mbpJson, BeatPattern.class);
                        metronomeEngine.setPattern(beatPattern);
                        playingMetronome.setPattern(beatPattern);
                    }

                    Integer vibrateBeatInt = call.argument("v");

                    if (vibrateBeatInt != null) {
                        vibrateBeat = vibrateBeatInt;
                    }

                    Integer flashBeatInt = call.argument("f");
                    if (flashBeatInt != null) {
                        flashBeat = flashBeatInt;
                    }
                } catch (Exception e) {
                    CommonUtils.logException(e);
                }

                break;

            case "playCorrectSound":
                try {
                    CorrectSoundPlayer.getInstance().play();
                } catch (Exception e) {
                    CommonUtils.logException(e);
                }

                break;

            case "startTuner":
                if (tunerStopped && tuner != null) {
                    tuner.start();
                }

                break;

            case "pauseTuner":
                if (tuner != null) {
                    tuner.pause();
                }

                break;

            case "resumeTuner":
                if (tuner != null) {
                    tuner.resume();
                }

                break;

            // The tuner is resumed before it is stopped, and the flag then allows a later
            // startTuner call to start it again.
            case "stopTuner":
                if (tuner != null) {
                    tuner.resume();
                    tuner.stop();
                    tunerStopped = true;
                }

                break;

            case "moveTaskToBack":
                moveTaskToBack(true);

                break;

            // Replies with the JSON from getTuningConfigJson instead of true.
            case "getLastVersionConfig":
                result.success(getTuningConfigJson());

                return;

            // Shows the dialog with startTunerOnDenial false, so denying here starts nothing.
            case "showMicPermission":
                showPermissionDialog(false);
                break;

            case "startMetronome":
                startMetronome();

                break;

            case "stopMetronome":
                stopMetronome();

                break;

            // Accepted as a no-op; only the shared success reply is sent.
            case "initTuner":
                break;

            case "adClickEvent": {
                try {
                    String eventId = call.argument("eventId");
                    String aid = call.argument("aid");

                    logEvent(eventId, aid);
                } catch (Exception e) {
                    CommonUtils.logException(e);
                }

                break;
            }

            // Replies true even when launchMiniProgram returns early because config wai is empty;
            // false is sent only when an exception escapes.
            case "openMp":
                try {
                    launchMiniProgram(call.argument("appId"));

                    result.success(true);
                } catch (Exception e) {
                    result.success(false);

                    CommonUtils.logException(e);
                }

                return;
            case "openApp":
                try {
                    AppLauncher.openApp(this, call.argument("url"));

                    result.success(true);
                } catch (Exception e) {
                    result.success(false);

                    CommonUtils.logException(e);
                }

                return;
            case "shareApp":
                try {
                    shareApp(call.argument("title"),
                            call.argument("shareMessage"));

                    result.success(true);
                } catch (Exception e) {
                    result.success(false);

                    CommonUtils.logException(e);
                }

                return;
            // Replies with config tbtt, or an empty string when it is empty or reading config
            // throws.
            case "getTipsText":
                String tipsText = "";
                try {
                    if (!TextUtils.isEmpty(AppConfig.current.tbtt)) {
                        tipsText = AppConfig.current.tbtt;
                    }
                } catch (Exception e) {
                    CommonUtils.logException(e);
                }

                if (tipsText != null) {
                    result.success(tipsText);
                } else {
                    result.success("");
                }

                return;
            // Same pattern as getTipsText, using config idu.
            case "getInstructionVideoUrl":
                String instructionVideoUrl = "";
                try {
                    if (!TextUtils.isEmpty(AppConfig.current.idu)) {
                        instructionVideoUrl = AppConfig.current.idu;
                    }
                } catch (Exception e) {
                    CommonUtils.logException(e);
                }

                if (instructionVideoUrl != null) {
                    result.success(instructionVideoUrl);
                } else {
                    result.success("");
                }

                return;
            case "openNativeWeb":
                openContentUrl(call.argument("url"));

                break;

            case "openAppStore":
                try {
                    String appStoreUrl = call.argument("appStoreUrl");
                    //  已安装则直接打开，返回 false
                    if (AppLauncher.isInstalled(appStoreUrl, getContext())) {
                        launchApp(appStoreUrl);

                        result.success(false);
                    } else {
                        openAppStoreUrl(appStoreUrl);

                        result.success(true);
                    }

                } catch (Exception e) {
                    result.success(false);

                    CommonUtils.logException(e);
                }
                return;
            // Opens the store page of this app's own package id.
            case "openAppStoreAndScore":
                try {
                    openAppStoreUrl("com.welridex.erhutuner");

                    result.success(true);
                } catch (Exception e) {
                    result.success(false);

                    CommonUtils.logException(e);
                }
                return;
            // Replies with the three-element flag list from getBannerFlags.
            case "getBannerDisplayInfo":
                result.success(getBannerFlags());

                return;

            case "gotoPermissionSettingPage":
                CommonUtils.openPermissionSettings(this);
                break;

            case "playInstrumentSound":
                try {
                    InstrumentPlayer.getInstance().play(call.argument("instrumentType"),
                            call.argument("keyNumber"));
                } catch (Exception e) {
                    CommonUtils.logException(e);
                }

                break;

            case "stopInstrumentSound":
                try {
                    InstrumentPlayer.getInstance().stop();
                } catch (Exception e) {
                    CommonUtils.logException(e);
                }

                break;

            case "checkCameraPermission":
                noOp();

                break;

            case "checkIfMicPermissionGranted":
                result.success(hasMicPermission());

                return;

            case "isNeedShowMicPermissionPage":
                result.success(showMicPermissionPage);

                return;

            case "isNeedShowMicPermissionWarn":
                result.success(micPermissionWarned);

                return;

            // The two install checks reply with flags already held in AppState; nothing is probed
            // here.
            case "isJdInst":
                result.success(AppState.jdInstalled);

                return;

            case "isTbInst":
                result.success(AppState.tbInstalled);

                return;

            // The four cases below only schedule an interstitial; each one has its own config
            // switch and delay, and all of them share AD_DELAY_MESSAGE.
            case "eMp":
                scheduleMdAd();

                break;

            case "eCtp":
                scheduleCtpAd();

                break;

            case "tuneFinish":
                scheduleTfAd();

                break;

            case "diwB":
                scheduleBdAd();

                break;

            default:
                result.notImplemented();

                return;
        }

        result.success(true);
    }

    /**
     * The torch lights now and goes off 100 ms later. Removing a pending off-message first means
     * that, for example, a second flash 60 ms later stays lit until 100 ms after the second call.
     */
    private void pulseTorch() {
        turnTorchOn();

        messageHandler.removeMessages(TORCH_OFF_MESSAGE);
        messageHandler.sendEmptyMessageDelayed(TORCH_OFF_MESSAGE, 100);
    }

    /**
     * The old instance is zeroed and its events cleared before it is replaced, so a timer tick
     * still holding it finds no events to post. The fresh copy takes the template's current tempo,
     * pattern and beat count.
     */
    private void resetPlayingMetronome() {
        playingMetronome.setPosition(0);
        playingMetronome.setBeatCount(0);
        playingMetronome.setStartTime(0);
        playingMetronome.setTempo(20);
        playingMetronome.events.clear();

        playingMetronome = metronomeEngine.copy();
    }

    /**
     * Always stops and resets first, so a new play starts from a fresh copy. play() runs as a
     * background job, and both callbacks are empty, so its result and any error are discarded.
     */
    private void startMetronome() {
        stopMetronome();

        Tasks.execute(this, new BackgroundJob<Boolean>() {
            @Override
            public Boolean run() {
                return playingMetronome.play();
            }
        }, new JobCallback<Boolean>() {
            @Override
            public void onError(Context context, Exception e) {
            }

            @Override
            public void onSuccess(Context context, Boolean isStartSuccess) {
            }
        });
    }

    /**
     * stop() is called on the old instance before resetPlayingMetronome swaps in a new copy.
     */
    private void stopMetronome() {
        playingMetronome.stop();
        resetPlayingMetronome();
    }

    @Override
    public void onPitch(double frequency, double loudness) {
        // Readings are moved to the UI thread before sendTunerFrequency sends them on the channel.
        runOnUiThread(() -> sendTunerFrequency(frequency, loudness));
    }

    @Override
    public void onMessage(int count) {
        // The count goes to Flutter unwrapped, without a map.
        emMessageChannel.send(count);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics session timing follows the activity's resume and pause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops beat polling, so no tick touches the engine after the activity is gone.
        cancelTimer();
        if (wxRefreshReceiver != null) {
            unregisterReceiver(wxRefreshReceiver);
        }

        AdManager.getInstance().destroy();
    }

    /**
     * Opens a system chooser for plain text; the subject is the app name and the body is the text
     * from Flutter. Failures are dropped.
     */
    private void shareApp(String chooserTitle, String shareMessage) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(com.qq.e.R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(shareIntent, chooserTitle));
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Config bdi "0" turns this off; otherwise the interstitial shows after 800 ms. Scheduling
     * again within that time replaces the pending message, so only one ad appears.
     */
    private void scheduleBdAd() {
        if ("0".equals(AppConfig.current.bdi)) {
            return;
        }

        messageHandler.removeMessages(AD_DELAY_MESSAGE);
        messageHandler.sendEmptyMessageDelayed(AD_DELAY_MESSAGE, 800);
    }

    /**
     * Same pattern with config mdi and a 1000 ms delay.
     */
    private void scheduleMdAd() {
        if ("0".equals(AppConfig.current.mdi)) {
            return;
        }

        messageHandler.removeMessages(AD_DELAY_MESSAGE);
        messageHandler.sendEmptyMessageDelayed(AD_DELAY_MESSAGE, 1000);
    }

    /**
     * Same pattern with config ctiadspy and a 1000 ms delay.
     */
    private void scheduleCtpAd() {
        if ("0".equals(AppConfig.current.ctiadspy)) {
            return;
        }

        messageHandler.removeMessages(AD_DELAY_MESSAGE);
        messageHandler.sendEmptyMessageDelayed(AD_DELAY_MESSAGE, 1000);
    }

    /**
     * Same pattern with config tfiadspy and a 1500 ms delay.
     */
    private void scheduleTfAd() {
        if ("0".equals(AppConfig.current.tfiadspy)) {
            return;
        }

        messageHandler.removeMessages(AD_DELAY_MESSAGE);
        messageHandler.sendEmptyMessageDelayed(AD_DELAY_MESSAGE, 1500);
    }

    /**
     * On first launch no ad is scheduled: if config idu is set, only the first-launch flag is
     * cleared after 1500 ms, so the next call takes the ad branch. Otherwise the ad shows after
     * 1500 ms unless config mpiadspy is "0".
     */
    private void scheduleInterstitialAd() {
        if (AppState.firstLaunch) {
            if (TextUtils.isEmpty(AppConfig.current.idu)) {
                return;
            }

            messageHandler.removeMessages(CLEAR_FIRST_LAUNCH_MESSAGE);
            messageHandler.sendEmptyMessageDelayed(CLEAR_FIRST_LAUNCH_MESSAGE, 1500);
        } else {
            if ("0".equals(AppConfig.current.mpiadspy)) {
                return;
            }

            messageHandler.removeMessages(AD_DELAY_MESSAGE);
            messageHandler.sendEmptyMessageDelayed(AD_DELAY_MESSAGE, 1500);
        }
    }

    private void clearFirstLaunch() {
        AppState.firstLaunch = false;
    }

    /**
     * code 0, frequency fq and loudness avg form each pitch map; this runs on the UI thread
     * through onPitch.
     */
    private void sendTunerFrequency(double freq, double loudness) {
        pdMessageChannel.send(new HashMap<String, Object>() {{
            put("code", 0);
            put("fq", freq);
            put("avg", loudness);
        }});
    }

    /**
     * Builds the custom tuning and sort list from preferences and returns them as JSON for
     * getLastVersionConfig.
     */
    public String getTuningConfigJson() {
        TuningConfig tuningConfig = new TuningConfig();
        tuningConfig.custom_tuning = AppPreferences.getInstance().getCustomTuning();
        tuningConfig.sort_list = AppPreferences.getInstance().getSortList();

        return JsonUtils.toJson(tuningConfig);
    }

    /**
     * The time is stored before asking, and resumeOrRequestPermission uses it to avoid asking
     * again within ten minutes. The answer comes back in onRequestPermissionsResult with code 258.
     */
    private void requestMicPermission() {
        AppPreferences.getInstance().setMicRequestTime(System.currentTimeMillis());
        ActivityCompat.requestPermissions(this,
                micPermissions,
                258);

        try {
            bizMessageChannel.send(new HashMap<String, Object>() {{
                put("biz", 1);
            }});
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    private boolean hasMicPermission() {
        // True only when every entry in micPermissions is granted; the array holds only
        // RECORD_AUDIO.
        return Arrays.stream(micPermissions).allMatch(permission -> ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Always asks again if denied, unlike the startup call, which can skip asking.
     */
    private void checkMicPermission() {
        handleMicPermission(hasMicPermission(), true);
    }

    /**
     * When startTunerOnDenial is true, "deny anyway" also starts the tuner and ads. From
     * showMicPermission it only closes the dialog. "Grant" opens the permission settings.
     */
    private void showPermissionDialog(boolean startTunerOnDenial) {
        try {
            s.a_2 dialog = new s.a_2(this);

            dialog.r(1)
                    .i(getString(R.string.denialAnyway),
                            getString(R.string.grant))
                    .j(getResources().getColor(R.color.greyboard),
                            Color.BLACK)
                    .q(20f)
                    .o(getString(R.string.warning))
                    .p(Color.BLACK)
                    .m(16)
                    .l(3)
                    .k(getString(R.string.areYouSureDontGrantPermission));

            dialog.n(() -> onDenialAnyway(dialog, startTunerOnDenial),
                    () -> onGrant(dialog));

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * A tuner start failure is logged and ad scheduling still runs.
     */
    private void startTunerAndAds() {
        try {
            if (tuner != null) {
                tuner.start();
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
        scheduleInterstitialAd();
    }

    /**
     * 10 * 60 * 1000 = 600000 ms. With no stored time (0), or for example a request 11 minutes ago
     * (660000 > 600000), the system prompt is shown after 1000 ms. A request 4 minutes ago
     * (240000) instead marks the warning and either starts the tuner (config bt "1") or shows the
     * dialog that starts it on denial.
     */
    private void resumeOrRequestPermission() {
        if (AppPreferences.getInstance().getMicRequestTime() == 0 || System.currentTimeMillis() - AppPreferences.getInstance().getMicRequestTime() > 10 * 60 * 1000) {
            messageHandler.removeMessages(REQUEST_MIC_PERMISSION_MESSAGE);
            messageHandler.sendEmptyMessageDelayed(REQUEST_MIC_PERMISSION_MESSAGE, 1000);
        } else {
            markMicWarned();

            if ("1".equals(AppConfig.current.bt)) {
                startTunerAndAds();
            } else {
                showPermissionDialog(true);
            }
        }
    }

    /**
     * Sets the flag for Flutter's queries and also pushes biz 0 at once.
     */
    private void markMicWarned() {
        micPermissionWarned = true;

        try {
            bizMessageChannel.send(new HashMap<String, Object>() {{
                put("biz", 0);
            }});
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Uses the first id from getCameraIdList; an empty list or a camera without a torch throws,
     * and the exception is only logged.
     */
    private void turnTorchOn() {
        try {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, true);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    private void startTimer() {
        cancelTimer();

        tickTimer = new Timer();
        // The first tick comes after 1000 ms and then one every 8 ms, so beats reach Flutter
        // within about 8 ms of their frame being played.
        tickTimer.schedule(new BeatTimerTask(), 1000, 8);
    }

    private void cancelTimer() {
        try {
            if (tickTimer != null) {
                tickTimer.cancel();
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    private void noOp() {
    }

    /**
     * Pattern {0, 100} with repeat -1 means no delay, 100 ms of vibration, played once.
     */
    private void vibrateDevice() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(new long[]{0, 100}, -1);
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    private void turnTorchOff() {
        try {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, false);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Flags in order tdb, mdb, cdb, each true only for "1". If reading config throws, the list
     * keeps only the flags added before the exception.
     */
    private List<Boolean> getBannerFlags() {
        List<Boolean> result = new ArrayList<>();

        try {
            result.add("1".equals(AppConfig.current.tdb));
            result.add("1".equals(AppConfig.current.mdb));
            result.add("1".equals(AppConfig.current.cdb));
        } catch (Exception e) {
            CommonUtils.logException(e);
        }

        return result;
    }

    private void onGrant(@NonNull s.a_2 dialog) {
        dialog.dismiss();

        CommonUtils.openPermissionSettings(this);
    }

    private void onDenialAnyway(@NonNull s.a_2 dialog, boolean startTunerOnDenial) {
        dialog.dismiss();

        if (startTunerOnDenial) {
            startTunerAndAds();
        }
    }

    private void logEvent(String eventId, String aid) {
        Map<String, Object> map = new HashMap<>();
        map.put("aid", aid);

        // The event id joins both values, so for example eventId "click" and aid "7" give
        // "click_7", with aid also sent as an attribute.
        MobclickAgent.onEventObject(this, eventId + "_" + aid, map);
    }

    /**
     * Runs on the UI thread after startup. Each reachable check resets the stored failure count;
     * an unreachable one adds 1, and only the third straight failure (count 3) releases the tuner
     * and shows a dialog that cannot be cancelled and whose OK button kills the process.
     */
    private void checkConnection() {
        if (!AppState.isServerUnreachable()) {
            AppPreferences.getInstance().setConnectFailCount(0);
        } else {
            AppPreferences.getInstance().setConnectFailCount(AppPreferences.getInstance().getConnectFailCount() + 1);

            if (AppPreferences.getInstance().getConnectFailCount() < 3) {
                return;
            }

            if (tuner != null) {
                try {
                    tuner.release();
                } catch (Exception e) {
                    CommonUtils.logException(e);
                }
            }

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.canNotConnectToServer))
                    .setMessage(getString(R.string.pleaseCheckYourNetWork))
                    .setPositiveButton(getResources().getString(android.R.string.ok), (dialog, which) -> onExitConfirmed(dialog, which))
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        killApp();
    }

    private void initAsyncTasks() {
        // Runs the delayed check on an io thread; the emitter never emits, so the subscriber gets
        // nothing and the check reaches the UI thread through postConnectionCheck instead.
        Observable.create(emitter -> checkConnectionAfterDelay(emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(r -> ignoreResult(r));
    }

    private void openAppStoreUrl(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    private void launchApp(String packageName) {
        try {
            // getLaunchIntentForPackage can return null for a package without a launcher entry;
            // the exception from startActivity is only logged.
            startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Returns silently when config wai is empty. Otherwise a new API object opens the release
     * build of the mini program named by userName.
     */
    private void launchMiniProgram(String userName) {
        if (TextUtils.isEmpty(AppConfig.current.wai)) {
            return;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(this, AppConfig.current.wai);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }

    private void killApp() {
        Process.killProcess(Process.myPid());
    }

    /**
     * Opens WA with the URL in the "contentUrl" extra and then sets the fade-and-zoom transition.
     */
    private void openContentUrl(String url) {
        Intent intent = new Intent(this, WA.class);
        intent.putExtra("contentUrl", url);
        startActivity(intent);

        overridePendingTransition(R.anim.activity_fade_in_and_zoom, R.anim.activity_keep);
    }

    private static void ignoreResult(Object r) {
    }

    private void checkConnectionAfterDelay(ObservableEmitter<Object> emitter) {
        try {
            // Waits 2000 ms so the connection check runs after startup; an interrupt skips the
            // check silently.
            Thread.sleep(2000);

            postConnectionCheck();
        } catch (Exception ignored) {
        }
    }

    private void postConnectionCheck() {
        runOnUiThread(() -> checkConnection());
    }

    /**
     * Runs on the Timer's own thread and only finds due beats; anything that touches the channel
     * or the device is posted to the UI thread through sendBeat.
     */
    public class BeatTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                // One engine for the whole tick: the UI thread may replace it meanwhile.
                final Metronome playingMetronome = MainActivity.this.playingMetronome;
                if (playingMetronome.isPlaying()) {
                    // The audio track's played-frame count is compared with each event's frame, so
                    // a beat is posted only once its audio has been played.
                    final int playbackHead = playingMetronome.getPlayer().getAudioTrack().getPlaybackHeadPosition();

                    // Only one event is dropped per tick, so the list shrinks back toward 100 over
                    // several ticks instead of all at once.
                    if (playingMetronome.events.size() > 100) {
                        playingMetronome.events.remove(0);
                    }

                    // scan from the newest event backwards
                    for (int i = playingMetronome.events.size() - 1; i >= 0; i--) {
                        final BeatEvent beat = playingMetronome.events.get(i);

                        // Events for the current index whose frame has passed are posted; the scan
                        // stops at the first older index, on the assumption that newer events sit
                        // at the end. For example, with current index 5 and head 48000, an index-5
                        // event at frame 44100 is posted, and one with index 4 ends the loop.
                        if (beat.index == playingMetronome.getCurrentIndex()) {
                            if (playbackHead > beat.frame) {
                                runOnUiThread(() -> sendBeat(beat));
                            }
                        } else if (beat.index < playingMetronome.getCurrentIndex()) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
        }

        /**
         * Runs on the UI thread and reads the field, not the tick's local copy, so a beat from an
         * instance replaced by stopMetronome fails the contains check.
         */
        private void sendBeat(BeatEvent beat) {
            // A beat posted twice, or by a run since stopped, is not sent again.
            if (beat.index != playingMetronome.getCurrentIndex() || !playingMetronome.events.contains(beat)) {
                return;
            }
            metronomeMessageChannel.send(new BeatMessage(MainActivity.this, beat));

            // Tells the engine the beat was handled after the message is sent, which presumably
            // moves getCurrentIndex on so later ticks skip this beat.
            playingMetronome.onBeatDispatched();

            // Vibration and the torch apply only on beat number 1, and only when the v or f
            // settings equal 1.
            if (beat.number == 1) {
                if (vibrateBeat == 1) {
                    vibrateDevice();
                }

                if (flashBeat == 1) {
                    pulseTorch();
                }
            }
        }
    }
}
