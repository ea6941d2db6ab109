/*
 * The first test drives the whole app on Robolectric. It sets a tempo and a pattern, runs the
 * metronome, and checks the beat messages, the em counts, the vibration, the torch and the pitch
 * of each written click; then it checks that stop ends the messages and that a restart begins
 * again at bar 1. The second test runs two Metronome copies directly and checks each recorded
 * event's index, frame and beat number.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import metronome.BeatEvent;
import metronome.Metronome;
import metronome.MetronomeSounds;
import pitch.PitchTuner;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {
    @Test
    public void beatsReachFlutterInStepWithTheirClicks() {
        List<byte[]> written = new CopyOnWriteArrayList<>();
        // Collects every PCM chunk written to any AudioTrack, in order; the metronome writes one
        // chunk per beat.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> written.add(pcm));
        MainActivity activity = Phone.start();
        List<Boolean> torch = new ArrayList<>();
        ((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);
        // Lets the startup work on the main looper settle first.
        Phone.waitMs(1000);

        Phone.call(activity, "setMetronomeTempoBPM", Map.of("tempoBPM", 120, "mbp", "{\"beats\":[2,1,0,1]}", "v", 1, "f", 1));
        // The second call passes only v.
        Phone.call(activity, "setMetronomeTempoBPM", Map.of("v", 0));
        long start = System.currentTimeMillis();
        Phone.call(activity, "startMetronome", null);
        Phone.waitMs(2200);
        List<Object> beats = Phone.sent(activity, "metronome");
        // At 120 BPM there is one beat every 500 ms plus one at the start: after about 2200 ms
        // that is 2200 / 500 + 1 = 5 beats, allowing one either way for timing.
        assertEquals((System.currentTimeMillis() - start) / 500 + 1, beats.size(), 1);
        for (int i = 0; i < beats.size(); i++) {
            // Beat i of a four-beat bar: i = 5 gives bar 2, beat 2, and biz stays 0.
            assertEquals(Map.of("biz", 0, "bar", i / 4 + 1, "beat", i % 4 + 1), beats.get(i));
        }
        // The em channel carries the running count, 1 for the first beat sent.
        assertEquals(List.of(1, 2, 3, 4, 5), Phone.sent(activity, "em").subList(0, 5));
        assertArrayEquals(new long[]{0, 100}, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertEquals(List.of(true, false), torch.subList(0, 2));

        // The clicks as the pattern says: accented, plain, silent, plain, accented.
        double[] pitches = {1760, 880, 0, 880, 1760};
        for (int i = 0; i < pitches.length; i++) {
            // 1764 frames is the length of a 40 ms click; the silent beat is all zeros, for which
            // frequency() returns 0.
            assertEquals(pitches[i], PitchTuner.frequency(Phone.samples(written.get(i), 1764)), 20);
        }

        Phone.call(activity, "stopMetronome", null);
        Phone.waitMs(100);
        // Throws away the messages sent before the stop took effect.
        Phone.sent(activity, "metronome");
        Phone.waitMs(600);
        // 600 ms is longer than one beat, so a metronome that was still running would have sent a
        // message.
        assertEquals(List.of(), Phone.sent(activity, "metronome"));
        Phone.call(activity, "startMetronome", null);
        Phone.waitMs(100);
        // A fresh run numbers its beats from bar 1, beat 1 again.
        assertEquals(List.of(Map.of("biz", 0, "bar", 1, "beat", 1)), Phone.sent(activity, "metronome"));
    }

    @Test
    public void tempoPacesTheBeatsNumberedInTheBar() throws Exception {
        // init() builds the clicks without using its context, so null is enough here.
        MetronomeSounds.init(null);
        Metronome template = new Metronome();
        template.setBeatCount(3);
        template.setTempo(120);
        // copy() takes the tempo at the moment it is called, so the later setTempo(60) leaves fast
        // at 120.
        Metronome fast = template.copy();
        template.setTempo(60);
        Metronome slow = template.copy();

        Thread fastThread = new Thread(fast::play);
        Thread slowThread = new Thread(slow::play);
        fastThread.start();
        slowThread.start();
        // In 1750 ms, fast (500 ms a beat) starts beats at 0, 500, 1000 and 1500 ms, while slow
        // (1000 ms) starts them at 0 and 1000 ms.
        Thread.sleep(1750);
        fast.stop();
        slow.stop();
        fastThread.join();
        slowThread.join();

        // 22050 frames a beat at 120 BPM; with a bar of 3, index 3 is beat 3 % 3 + 1 = 1.
        assertEquals(List.of("0@0:1", "1@22050:2", "2@44100:3", "3@66150:1"), describe(fast.events));
        assertEquals(List.of("0@0:1", "1@44100:2"), describe(slow.events));
        // The template never played, and the test never calls onBeatDispatched, so the count stays
        // 0.
        assertTrue("a copy starts fresh", template.copy().events.isEmpty() && fast.getCurrentIndex() == 0);
    }

    private static List<String> describe(List<BeatEvent> events) {
        List<String> described = new ArrayList<>();
        for (BeatEvent event : events) {
            described.add(event.index + "@" + event.frame + ":" + event.number);
        }
        return described;
    }
}
