/*
 * A single shared instance with its own TonePlayer. The 400 ms chime is built once, and each
 * play() opens a new track, cutting off any chime still sounding.
 */
package sound;

/** Plays the short chime that tells the user a string is in tune. */
public class CorrectSoundPlayer {
    private static final CorrectSoundPlayer INSTANCE = new CorrectSoundPlayer();

    private final TonePlayer player = new TonePlayer();
    private final byte[] chime = TonePlayer.tone(1318.5, 400, 1, 0.4, 0.2);

    public static CorrectSoundPlayer getInstance() {
        return INSTANCE;
    }

    public void play() {
        player.play(chime);
    }
}
