/*
 * Holds the remote settings as public string fields that Gson fills from the JSON served at
 * serverUrl. TunerApplication sets serverUrl, runs fetch() off the main thread through Tasks, and
 * on success puts the result into current.
 */
package config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import util.JsonUtils;

/**
 * The settings that the app's server serves. current holds defaults (all empty) until the fetched
 * settings replace it.
 */
public class AppConfig {
    public static AppConfig current = new AppConfig();
    /** The server's address, set at start from the app's resources. */
    public static String serverUrl;

    /**
     * Gson fills these by field name, so any key the JSON lacks leaves its field null.
     */
    public String ttd;
    public String wai;
    public String idu;
    public String tbtt;
    public String bt;
    public String tdb;
    public String mdb;
    public String cdb;
    public String bdi;
    public String mdi;
    public String ctiadspy;
    public String tfiadspy;
    public String mpiadspy;

    public static AppConfig fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes the whole body one token; an empty body makes next() throw.
            return JsonUtils.fromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), AppConfig.class);
        } finally {
            connection.disconnect();
        }
    }
}
