/*
 * Stands in for the device: a fake microphone plays a sine at micHz, a camera is added so a torch
 * exists, and the main looper is advanced in real time by waitMs(). start() boots MainActivity
 * once the settings fetch has settled. call() and sent() reach the Flutter engine's channels, and
 * grant(), answer() and click() play the user. texts() and samples() let tests read dialogs and
 * the audio that was written.
 */
package tech.welridex.tuner.tuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import store.AppState;

/** Plays the phone, its user and the Dart side around the app, for the example run and the tests. */
class Phone {
    /** The tone that the microphone hears, in Hz; 0 for silence. */
    static volatile double micHz;

    /** Boots the app as Android does, once the settings have been asked for, on a phone with a torch. */
    static MainActivity start() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads, so the sine carries on smoothly from one buffer to the next.
            long frame;

            @Override
            public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
                for (int i = 0; i < length; i++, frame++) {
                    // Amplitude 10000 gives an RMS of about 7071, far above PitchTuner's silence
                    // level; micHz 0 gives zeros, which are reported as pitch 0.
                    buffer[offset + i] = (short) (10000 * Math.sin(2 * Math.PI * micHz * frame / 44100));
                }
                // Takes as long as real audio would: 4096 samples take about 92 ms.
                sleep(length * 1000L / 44100);
                return length;
            }
        });
        Application application = RuntimeEnvironment.getApplication();
        try {
            shadowOf((CameraManager) application.getSystemService(Context.CAMERA_SERVICE))
                    .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        } catch (IllegalArgumentException cameraAddedAtAnEarlierStart) {
            // the same phone
        }
        // Waits at most 500 × 10 ms = 5 s for the fetch callback to set serverReachable.
        for (int i = 0; i < 500 && AppState.serverReachable == null; i++) {
            waitMs(10);
        }
        // setup() takes the activity through create, start, resume and the visible state.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Time passes: the main looper runs for it, as a phone's main thread would. */
    static void waitMs(long millis) {
        // Advances in 5 ms steps, so a time that is not a multiple of 5 rounds up: 12 becomes 15.
        for (long time = 0; time < millis; time += 5) {
            sleep(5);
            // The looper's clock moves by as much as real time slept, so both posted delays and
            // audio threads move ahead together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    static Object call(MainActivity activity, String method, Map<String, Object> arguments) {
        return dart(activity).invokeMethod("tech.welridex.tuner/method_channel", method, arguments);
    }

    /** What native sent on the channel (pd, em, metronome or biz) since the last look. */
    static List<Object> sent(MainActivity activity, String channel) {
        return dart(activity).takeMessages("tech.welridex.tuner/" + channel + "_message_channel");
    }

    /** The system permission prompt returns. */
    static void answer(MainActivity activity) {
        // Answers with the current grant state, so a granted answer needs grant() to have been
        // called first.
        int result = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(258, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{result});
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The first frames of 16-bit PCM bytes, as samples. */
    static short[] samples(byte[] pcm, int frames) {
        short[] samples = new short[frames];
        for (int i = 0; i < frames; i++) {
            // The low byte is masked to stop sign extension, while the high byte keeps the sign:
            // bytes 0x00 0x80 give -32768.
            samples[i] = (short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8);
        }
        return samples;
    }

    /** Taps the button with this text on the dialog shown last. */
    static void click(String text) {
        for (TextView view : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            // Clicks every visible text that matches, not only the first one.
            if (text.contentEquals(view.getText())) {
                view.performClick();
            }
        }
        // Runs the click handlers and anything they post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<TextView> texts(View view) {
        List<TextView> texts = new ArrayList<>();
        // Buttons are TextViews too, so they are found here; hidden views are left out.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller to see.
            Thread.currentThread().interrupt();
        }
    }
}
