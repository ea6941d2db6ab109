package tech.welridex.tuner.tuner;

import java.util.HashMap;

import metronome.BeatEvent;

class BeatMessage extends HashMap<String,Object> {
    final MainActivity activity;
    final BeatEvent beat;

    BeatMessage(MainActivity activity, BeatEvent beat) {
        this.activity = activity;
        this.beat = beat;

        put("biz", 0);
        // Assumes four beats per bar: index 0 to 3 gives bar 1, and index 4 to 7 gives bar 2.
        put("bar", this.activity.playingMetronome.getCurrentIndex() / 4 + 1);
        put("beat", beat.number);
    }
}
