/*
 * Reads lines from the file named by the "example" system property, skipping blank lines and lines
 * that start with #. The first word of each line chooses an action: grant, answer, mic, click or
 * wait drive Phone, and any other word is sent as a method call on the method channel. After each
 * line it runs the main looper, then prints what was sent on the four message channels, any newly
 * shown dialog's texts, and any activities that were started.
 */
package tech.welridex.tuner.tuner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: boots the app and plays its Dart side from the file of lines named by -Dexample
 * (README.md tells the lines). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        MainActivity activity = Phone.start();
        Dialog shown = null;
        for (String line : Files.readAllLines(Path.of(System.getProperty("example")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits only at the first space, so the rest keeps its own spaces: "mic 440" sets
            // micHz to 440, and "startMetronome" has an empty rest.
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "grant":
                    Phone.grant();
                    break;
                case "answer":
                    Phone.answer(activity);
                    break;
                case "mic":
                    Phone.micHz = Double.parseDouble(rest);
                    break;
                case "click":
                    Phone.click(rest);
                    break;
                case "wait":
                    Phone.waitMs(Long.parseLong(rest));
                    break;
                default:
                    // An empty rest sends null arguments; otherwise the rest must be a JSON
                    // object.
                    System.out.println("  reply: " + Phone.call(activity, words[0], rest.isEmpty() ? null : arguments(rest)));
            }
            // Runs the work that the action posted, so its messages exist before they are read.
            shadowOf(Looper.getMainLooper()).idle();

            for (String channel : new String[]{"pd", "em", "metronome", "biz"}) {
                // Reading takes the messages, so each one is printed only once.
                List<Object> sent = Phone.sent(activity, channel);
                if (!sent.isEmpty()) {
                    System.out.println("  " + channel + ": " + sent);
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // shown remembers the last dialog printed, so a dialog that stays open is printed only
            // once.
            if (dialog != shown && dialog != null && dialog.isShowing()) {
                shown = dialog;
                StringBuilder texts = new StringBuilder("  dialog:");
                for (TextView view : Phone.texts(dialog.getWindow().getDecorView())) {
                    texts.append(" [").append(view.getText()).append(']');
                }
                System.out.println(texts);
            }
            // Drains every intent started since the last line.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started: " + started);
            }
        }
    }

    /**
     * Copies only the top-level keys; nested objects and arrays stay as org.json objects.
     */
    private static Map<String, Object> arguments(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            arguments.put(key, object.get(key));
        }
        return arguments;
    }
}
