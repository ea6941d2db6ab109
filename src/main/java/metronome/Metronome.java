/*
 * Generates one PCM buffer per beat, holding the click from MetronomeSounds followed by silence to
 * fill the beat's length, and writes it to its own TonePlayer. play() blocks its caller and loops
 * until stop() clears playing. Before writing each beat it adds a BeatEvent, so another thread can
 * match stream frames to beats. onBeatDispatched() counts the beats sent on and passes that count
 * to the listener.
 */
package metronome;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import model.BeatPattern;
import sound.TonePlayer;

/**
 * Plays beats as clicks on an audio stream, one every 60/tempo s, and records where each one
 * starts in the stream so that it can be shown when it is heard.
 */
public class Metronome {
    /** The beats written, in index order; read and trimmed by the UI's timer while play() adds. */
    public final List<BeatEvent> events = new CopyOnWriteArrayList<>();

    private final TonePlayer player = new TonePlayer();
    private MetronomeListener listener;
    /**
     * Volatile so that a setTempo() made from another thread is picked up by the next beat that
     * play() writes.
     */
    private volatile int tempo = 60;
    private int beatCount = 4;
    private BeatPattern pattern = new BeatPattern();

    /**
     * Volatile so that stop(), called from another thread, ends play()'s loop.
     */
    private volatile boolean playing;
    /**
     * The run index of the next beat. play() never resets it, so a run continues from whatever
     * setPosition() left.
     */
    private int position;
    private long startTime;
    /**
     * Changed only by onBeatDispatched(); a copy() starts again at 0.
     */
    private int currentIndex;

    public void setListener(MetronomeListener listener) {
        this.listener = listener;
    }

    /** A new engine with the same listener, tempo, beat count and pattern, and fresh play state. */
    public Metronome copy() {
        Metronome copy = new Metronome();
        copy.listener = listener;
        copy.tempo = tempo;
        copy.beatCount = beatCount;
        copy.pattern = pattern;
        return copy;
    }

    public void setTempo(int tempo) {
        this.tempo = tempo;
    }

    public void setBeatCount(int beatCount) {
        this.beatCount = beatCount;
    }

    public void setPattern(BeatPattern pattern) {
        this.pattern = pattern;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** Writes beats until stop(), each when its time comes, so it never runs ahead of the clock. */
    public boolean play() {
        playing = true;
        // Two bytes per frame, so this gives the track room for one second of 16-bit mono audio.
        player.open(TonePlayer.SAMPLE_RATE * 2);
        startTime = System.currentTimeMillis();
        // Read once when the run starts, so setBeatCount() applies to the next run. Both beatCount
        // and tempo must be positive, or the divisions below throw.
        int barLength = beatCount;
        int frame = 0;
        long beatTime = startTime;

        while (playing) {
            // Waits in 2 ms sleeps until the beat is due; an interrupt ends the run.
            if (System.currentTimeMillis() < beatTime) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }

            // The place in the bar counts from 1: with a bar of 3, positions 0, 1, 2 and 3 give
            // beats 1, 2, 3 and 1.
            int number = position % barLength + 1;
            int click = pattern.click(number);
            // At tempo 120 this gives 44100 × 60 / 120 = 22050 frames, which is half a second of
            // audio per beat.
            int frames = TonePlayer.SAMPLE_RATE * 60 / tempo;
            byte[] beat = new byte[frames * 2];
            if (click != BeatPattern.SILENT) {
                byte[] sound = click == BeatPattern.ACCENT ? MetronomeSounds.accent : MetronomeSounds.plain;
                // The click is cut short if it is longer than the beat; the rest of the buffer
                // stays zero, which is silence.
                System.arraycopy(sound, 0, beat, 0, Math.min(sound.length, beat.length));
            }

            // The event is added before the write, so its frame is where this beat begins in the
            // stream.
            events.add(new BeatEvent(position, frame, number));
            player.write(beat);
            frame += frames;
            position++;
            // Moves on by whole milliseconds: 22050 × 1000 / 44100 = 500 ms at tempo 120.
            beatTime += frames * 1000L / TonePlayer.SAMPLE_RATE;
        }

        player.stop();
        return true;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public TonePlayer getPlayer() {
        return player;
    }

    /** The index of the next beat to send. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Needs a listener set first; the listener gets the count after it has been incremented, so
     * the first call passes 1.
     */
    public void onBeatDispatched() {
        currentIndex++;
        listener.onMessage(currentIndex);
    }
}
