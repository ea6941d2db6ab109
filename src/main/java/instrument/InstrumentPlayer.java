/*
 * Turns a piano key number into a frequency and plays a two-second fading tone of it through one
 * shared TonePlayer. Each play() opens a fresh track, so a new key cuts off the one still
 * sounding.
 */
package instrument;

import sound.TonePlayer;

/** Plays the reference tone of a key, with a timbre for each instrument type. */
public class InstrumentPlayer {
    /** The weights of the harmonics of each instrument type. */
    private static final double[][] TIMBRES = {{1}, {1, 0.6, 0.4, 0.3, 0.2}, {1, 0, 0.5, 0, 0.3}};
    private static final InstrumentPlayer INSTANCE = new InstrumentPlayer();

    private final TonePlayer player = new TonePlayer();

    public static InstrumentPlayer getInstance() {
        return INSTANCE;
    }

    /** Piano key numbers: 49 is A4 at 440 Hz, one semitone a step. */
    public static double frequency(int keyNumber) {
        // Each key is a twelfth of an octave: key 61 gives 440 × 2^(12/12) = 880 Hz, and key 37
        // gives 220 Hz.
        return 440 * Math.pow(2, (keyNumber - 49) / 12.0);
    }

    public void play(int instrumentType, int keyNumber) {
        // floorMod keeps any type, negative ones too, inside the three timbres: 3 maps to 0 and -1
        // maps to 2.
        player.play(TonePlayer.tone(frequency(keyNumber), 2000, TIMBRES[Math.floorMod(instrumentType, TIMBRES.length)]));
    }

    public void stop() {
        player.stop();
    }
}
