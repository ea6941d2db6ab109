/*
 * Checks the tuner from microphone to Flutter and the microphone permission flow. assertHeard puts
 * a tone into Phone.micHz and expects its frequency back on the "pd" channel as maps with code, fq
 * and avg; pause and stop silence that channel, while resume and start bring it back. Permission
 * outcomes go out on the "biz" channel, and a stored request time decides whether a start asks the
 * system again or only warns. PitchTuner.frequency is also checked directly on synthetic tones and
 * seeded noise.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.Random;

import pitch.PitchTuner;
import store.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {
    @Test
    public void aToneAtTheMicrophoneReachesFlutterAsItsFrequency() {
        Phone.grant();
        MainActivity activity = Phone.start();

        assertHeard(activity, 440);
        assertHeard(activity, 293.7);
        assertHeard(activity, 0);
        Phone.call(activity, "pauseTuner", null);
        // Paused, nothing is sent, not even silent readings; the 0 that follows shows readings
        // resume with silence.
        assertHeard(activity, -1);
        Phone.call(activity, "resumeTuner", null);
        assertHeard(activity, 0);
        Phone.call(activity, "stopTuner", null);
        assertHeard(activity, -1);
        Phone.call(activity, "startTuner", null);
        assertHeard(activity, 0);
    }

    /** hz -1: nothing is heard. */
    private static void assertHeard(MainActivity activity, double hz) {
        // The −1 case feeds silence too; the first sent call drains readings taken before the
        // change, so only the second batch is judged.
        Phone.micHz = Math.max(hz, 0);
        Phone.waitMs(250);
        Phone.sent(activity, "pd");
        Phone.waitMs(250);
        List<Object> sent = Phone.sent(activity, "pd");
        assertEquals(hz < 0, sent.isEmpty());
        if (hz >= 0) {
            Map<?, ?> last = (Map<?, ?>) sent.get(sent.size() - 1);
            assertEquals(0, last.get("code"));
            assertEquals(hz, (double) last.get("fq"), 1);
            // A heard tone must give a positive avg; silence at 0 Hz must not.
            assertEquals(hz > 0, (double) last.get("avg") > 0);
        }
    }

    @Test
    public void aDeniedMicrophoneWarnsAndOffersTheDialog() {
        MainActivity activity = Phone.start();
        Phone.waitMs(1100);
        // A start without permission sends biz 1 within 1.1 s and requests the microphone with
        // code 258.
        assertEquals(List.of(Map.of("biz", 1)), Phone.sent(activity, "biz"));
        assertEquals(258, shadowOf(activity).getLastRequestedPermission().requestCode);

        Phone.answer(activity);
        // A denial sends biz 2 then biz 0, and only the warning is offered, not the permission
        // page.
        assertEquals(List.of(Map.of("biz", 2), Map.of("biz", 0)), Phone.sent(activity, "biz"));
        assertEquals(true, Phone.call(activity, "isNeedShowMicPermissionWarn", null));
        assertEquals(false, Phone.call(activity, "checkIfMicPermissionGranted", null));
        assertEquals(false, Phone.call(activity, "isNeedShowMicPermissionPage", null));
        Phone.click("Grant");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Asked again within ten minutes: a warning, not the system prompt.
        Phone.call(activity, "checkMicPermission", null);
        assertEquals(List.of(Map.of("biz", 0)), Phone.sent(activity, "biz"));
        Phone.click("Deny anyway");
        Phone.waitMs(300);
        // Denying the warning still starts the tuner.
        assertFalse("the tuner started", Phone.sent(activity, "pd").isEmpty());
    }

    @Test
    public void anAskOlderThanTenMinutesAsksAgainAndAGrantStartsTheTuner() {
        // Eleven minutes back, 660 000 ms, is past the ten-minute window, so this start asks the
        // system again with biz 1 instead of warning.
        AppPreferences.getInstance().setMicRequestTime(System.currentTimeMillis() - 11 * 60 * 1000);
        MainActivity activity = Phone.start();
        Phone.waitMs(1100);
        assertEquals(List.of(Map.of("biz", 1)), Phone.sent(activity, "biz"));

        Phone.grant();
        Phone.answer(activity);
        assertEquals(true, Phone.call(activity, "checkIfMicPermissionGranted", null));
        Phone.waitMs(300);
        assertFalse("the tuner started", Phone.sent(activity, "pd").isEmpty());
    }

    @Test
    public void detectsTheFundamentalAcrossTheRangeAndNoneInNoise() {
        for (double hz : new double[]{65.4, 293.7, 1046.5, 2349.3}) {
            short[] tone = new short[4096];
            for (int i = 0; i < tone.length; i++) {
                // Fundamental at amplitude 8000 plus its second harmonic at 4000 (4π is twice 2π),
                // sampled at 44100 Hz; peaks of 12000 fit in a short.
                tone[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 44100) + 4000 * Math.sin(4 * Math.PI * hz * i / 44100));
            }
            // A tolerance of 0.2 %: about 0.13 Hz at 65.4 Hz, where 4096 samples hold about six
            // periods, and 4.7 Hz at 2349.3 Hz.
            assertEquals(hz, PitchTuner.frequency(tone), hz * 0.002);
        }
        short[] noise = new short[4096];
        // Seeded so the noise is the same each run; values 0 to 19999 have no pitch, and exactly 0
        // is expected.
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = (short) random.nextInt(20000);
        }
        assertEquals(0, PitchTuner.frequency(noise), 0);
    }
}
