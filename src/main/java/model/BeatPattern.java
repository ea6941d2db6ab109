/*
 * Maps each place in the bar to silent, plain or accented. Metronome asks click() once per beat.
 */
package model;

/** The metronome's beat pattern as Flutter sends it, such as {"beats":[2,0,1,1]}. */
public class BeatPattern {
    public static final int SILENT = 0;
    public static final int PLAIN = 1;
    public static final int ACCENT = 2;

    /** For each place in the bar, from the first: SILENT, PLAIN or ACCENT. */
    public int[] beats;

    /** The click of beat number (from 1) in the bar. Without a pattern, beat 1 is accented. */
    public int click(int number) {
        // A null pattern, or a beat past the pattern's end, falls back to the default: with beats
        // [2,0], beat 3 is PLAIN.
        if (beats != null && number <= beats.length) {
            return beats[number - 1];
        }
        return number == 1 ? ACCENT : PLAIN;
    }
}
