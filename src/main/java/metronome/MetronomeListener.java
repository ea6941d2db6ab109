/*
 * Receives the running count of beats the Metronome has sent on.
 */
package metronome;

public interface MetronomeListener {
    /** count: the beats sent so far in this run. */
    void onMessage(int count);
}
