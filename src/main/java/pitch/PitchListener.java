/*
 * Receives each analysed buffer's result on PitchTuner's recording thread.
 */
package pitch;

public interface PitchListener {
    /** frequency in Hz, 0 where the sound holds no pitch; loudness as the samples' RMS. */
    void onPitch(double frequency, double loudness);
}
