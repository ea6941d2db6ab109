/*
 * Checks the sounds MainActivity plays: a ShadowAudioTrack listener collects every PCM buffer
 * written and its track, PitchTuner.frequency measures each buffer's pitch, and
 * InstrumentPlayer.frequency is checked on its own against piano key numbers.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import instrument.InstrumentPlayer;
import pitch.PitchTuner;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    @Test
    public void soundsAreWrittenAtTheirPitch() {
        List<byte[]> written = new CopyOnWriteArrayList<>();
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        // Buffers arrive in write order: index 0 is playCorrectSound and 1 to 3 the instrument
        // calls, so the indices below depend on the call order.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            written.add(pcm);
            tracks.add(track);
        });
        MainActivity activity = Phone.start();

        Phone.call(activity, "playCorrectSound", null);
        assertEquals(1, written.size());
        Phone.call(activity, "playInstrumentSound", Map.of("instrumentType", 0, "keyNumber", 49));
        short[] a4 = Phone.samples(written.get(1), 4096);
        assertEquals(440, PitchTuner.frequency(a4), 1);
        Phone.call(activity, "playInstrumentSound", Map.of("instrumentType", 0, "keyNumber", 37));
        // Key 37 is twelve keys below 49, one octave, so half of 440 Hz.
        assertEquals(220, PitchTuner.frequency(Phone.samples(written.get(2), 4096)), 1);
        Phone.call(activity, "playInstrumentSound", Map.of("instrumentType", 1, "keyNumber", 49));
        short[] otherA4 = Phone.samples(written.get(3), 4096);
        assertEquals(440, PitchTuner.frequency(otherA4), 1);
        // Instrument type 1 at the same key must give the same pitch from different samples.
        assertFalse("another waveform", Arrays.equals(a4, otherA4));

        Phone.call(activity, "stopInstrumentSound", null);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(3).getPlayState());
    }

    @Test
    public void keyNumbersArePianoKeys() {
        // The values fit 440 × 2^((n − 49) / 12): key 37 gives 440 × 0.5 = 220 and key 40 gives
        // 440 × 2^(−0.75) ≈ 261.626.
        assertEquals(440, InstrumentPlayer.frequency(49), 1e-9);
        assertEquals(220, InstrumentPlayer.frequency(37), 1e-9);
        assertEquals(261.626, InstrumentPlayer.frequency(40), 1e-3);
    }
}
