/*
 * One record per beat that Metronome.play() writes, made once and never changed, so the UI thread
 * can read it while play() goes on adding more.
 */
package metronome;

/** A beat written to the audio stream. */
public class BeatEvent {
    /** The beat's place in the run, from 0. */
    public final int index;
    /** The frame of the stream where its click starts. */
    public final int frame;
    /** Its place in the bar, from 1. */
    public final int number;

    public BeatEvent(int index, int frame, int number) {
        this.index = index;
        this.frame = frame;
        this.number = number;
    }
}
