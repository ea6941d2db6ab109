/*
 * tone() synthesises fading sine sums as little-endian 16-bit mono PCM at 44100 Hz. A player holds
 * one AudioTrack: open() releases the old one and starts a new one sized for the sound, and
 * write() queues bytes on it. play() is open() followed by write() for a one-off sound. Metronome
 * instead calls open() once and then writes beat after beat to the same track. write() needs
 * open() to have run first.
 */
package sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Makes the app's sounds, which are generated tones (the project has no sound files), and plays
 * them as 16-bit mono PCM bytes on an AudioTrack in stream mode. A player has one track at a time.
 */
public class TonePlayer {
    public static final int SAMPLE_RATE = 44100;

    private AudioTrack audioTrack;

    /**
     * A tone of the frequency that fades out over its length. harmonics gives the weight of each
     * multiple of the frequency, from the first, and so the timbre.
     */
    public static byte[] tone(double frequency, int millis, double... harmonics) {
        // 40 ms gives 44100 × 40 / 1000 = 1764 frames.
        int frames = SAMPLE_RATE * millis / 1000;
        // Dividing by the sum of the weights keeps the peak within 0.8 of full scale, whatever
        // weights are passed.
        double total = 0;
        for (double weight : harmonics) {
            total += weight;
        }

        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            double sample = 0;
            for (int h = 0; h < harmonics.length; h++) {
                sample += harmonics[h] * Math.sin(2 * Math.PI * frequency * (h + 1) * i / SAMPLE_RATE);
            }
            // Fades in a straight line: the factor is 1 at the first frame, 0.5 halfway through
            // and close to 0 at the end, so the sound ends without a click.
            short value = (short) (0.8 * Short.MAX_VALUE * sample / total * (frames - i) / frames);
            // Low byte first, as 16-bit PCM on the track expects.
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    /** Starts a new track, with room for bufferBytes, in place of the one this player had. */
    public synchronized void open(int bufferBytes) {
        // Releases the previous track, so whatever it was playing stops.
        stop();
        int minBufferBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferBytes, minBufferBytes), AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    public void write(byte[] pcm) {
        audioTrack.write(pcm, 0, pcm.length);
    }

    /** Plays the sound in place of what this player was playing. */
    public void play(byte[] pcm) {
        // The track is sized to the sound, so the whole sound fits in its buffer at once.
        open(pcm.length);
        write(pcm);
    }

    public synchronized void stop() {
        if (audioTrack != null) {
            audioTrack.release();
        }
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }
}
