/*
 * Packs the text and its type into a JSON object on the caller's thread, then POSTs it to
 * AppConfig.serverUrl on a new thread, so the caller never waits on the network. A failure is
 * logged through CommonUtils and never reaches the caller.
 */
package report;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import config.AppConfig;
import util.CommonUtils;
import util.JsonUtils;

public class ErrorReporter {
    /** Posts the report to the server off the main thread. type is "0" for an error, "1" for a crash. */
    public static void report(String info, String type) {
        Map<String, String> report = new HashMap<>();
        report.put("type", type);
        report.put("info", info);
        // Serialized before the thread starts, so only the finished bytes cross over to it.
        byte[] body = JsonUtils.toJson(report).getBytes(StandardCharsets.UTF_8);

        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.serverUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // Sends the request and waits for the status; the response body is never read.
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
        }).start();
    }
}
