/*
 * start() begins a thread that runs record(). record() opens the microphone, reads buffers of 4096
 * samples, and for each one computes its loudness and, unless it is quieter than SILENCE, its YIN
 * pitch, then reports both to the listener on that same thread. pause() only stops the reporting:
 * the microphone keeps being read. stop() clears running and joins the thread, and record()'s
 * finally block releases the recorder, so a later start() opens a new one.
 */
package pitch;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/** Records the microphone and hands the pitch and loudness of each buffer to its listener. */
public class PitchTuner {
    static final int SAMPLE_RATE = 44100;
    /**
     * At 44100 Hz, 4096 samples last about 93 ms.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * These bound the lag that is searched: 44100 / 50 = 882 samples at the low end and 44100 /
     * 4000 = 11 samples at the high end.
     */
    private static final int MIN_FREQUENCY = 50;
    private static final int MAX_FREQUENCY = 4000;
    /** Buffers below this loudness count as silence. */
    private static final double SILENCE = 30;
    /** YIN's threshold on the normalized difference. */
    private static final double THRESHOLD = 0.15;

    private final PitchListener listener;
    private volatile boolean running;
    private volatile boolean paused;
    private Thread thread;

    public PitchTuner(Context context, PitchListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::record, "PitchTuner");
        thread.start();
    }

    private void record() {
        int minBufferBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferBytes, BUFFER_SIZE * 2));
        try {
            recorder.startRecording();
            short[] buffer = new short[BUFFER_SIZE];
            while (running) {
                int read = recorder.read(buffer, 0, BUFFER_SIZE);
                // Only full buffers are analysed. A short read, a stop, or a pause drops the
                // buffer, but the reading goes on.
                if (read == BUFFER_SIZE && running && !paused) {
                    double loudness = loudness(buffer);
                    listener.onPitch(loudness < SILENCE ? 0 : frequency(buffer), loudness);
                }
            }
            recorder.stop();
        } finally {
            // Runs even if the recorder throws, so running ends false and start() can begin again.
            running = false;
            recorder.release();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /** Ends the recording; start() records again. */
    public synchronized void stop() {
        running = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Keeps the caller's interrupt flag set; thread is cleared even when the join was
                // cut short.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    /** Ends the recording and frees the recorder. */
    public void release() {
        stop();
    }

    static double loudness(short[] samples) {
        double sum = 0;
        for (short sample : samples) {
            sum += (double) sample * sample;
        }
        // The RMS: a buffer of all zeros gives 0, and a sine wave of amplitude 10000 gives about
        // 7071.
        return Math.sqrt(sum / samples.length);
    }

    /** The fundamental frequency by YIN, or 0 where the samples hold no pitch. */
    public static double frequency(short[] samples) {
        // Compares the first half of the samples with shifted copies of itself, so i + lag stays
        // inside the array: with 1764 samples the window is 882, the largest lag is 882, and the
        // highest index reached is 881 + 882 = 1763.
        int window = samples.length / 2;
        int maxLag = Math.min(window, SAMPLE_RATE / MIN_FREQUENCY);
        double[] difference = new double[maxLag + 1];
        double sum = 0;
        // By definition YIN sets lag 0 to 1.
        difference[0] = 1;
        for (int lag = 1; lag <= maxLag; lag++) {
            double d = 0;
            for (int i = 0; i < window; i++) {
                double delta = samples[i] - samples[i + lag];
                d += delta * delta;
            }
            sum += d;
            // The cumulative mean normalized difference.
            difference[lag] = sum == 0 ? 1 : d * lag / sum;
        }

        // Starts at lag 11, so no pitch above about 4000 Hz is reported.
        for (int lag = SAMPLE_RATE / MAX_FREQUENCY; lag < maxLag; lag++) {
            if (difference[lag] < THRESHOLD) {
                // Walks down to the local minimum, and the first dip below the threshold is the
                // one taken, which favours the fundamental over its multiples.
                while (lag + 1 < maxLag && difference[lag + 1] < difference[lag]) {
                    lag++;
                }
                // A parabola through the minimum and its neighbours places it between samples.
                double left = difference[lag - 1];
                double right = difference[lag + 1];
                // If the three points lie on a line, the denominator is 0 and the shift comes out
                // infinite or NaN, so the whole lag is used instead.
                double shift = (left - right) / (2 * (left - 2 * difference[lag] + right));
                // For a 440 Hz tone the minimum falls near lag 100.2, which gives 44100 / 100.2 ≈
                // 440 Hz.
                return SAMPLE_RATE / (lag + (Double.isFinite(shift) ? shift : 0));
            }
        }
        return 0;
    }
}
