/*
 * Builds the 1760 Hz accented click and the 880 Hz plain click, each 40 ms long, on the first
 * init(); Metronome.play() copies them into its beats.
 */
package metronome;

import android.content.Context;

import sound.TonePlayer;

/** The metronome's accented and plain clicks, made once. */
public class MetronomeSounds {
    static byte[] accent;
    static byte[] plain;

    public static void init(Context context) {
        if (accent == null) {
            accent = TonePlayer.tone(1760, 40, 1, 0.5);
            plain = TonePlayer.tone(880, 40, 1, 0.5);
        }
    }
}
