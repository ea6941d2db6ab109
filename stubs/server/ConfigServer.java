// Stand-in for the app's own server (not available): GET serves the settings file kept beside this
// file, POST takes an error report and prints it. Run it with: java stubs/server/ConfigServer.java
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigServer {
    public static final int PORT = 8765;
    public static final List<String> reports = new CopyOnWriteArrayList<>();

    public static HttpServer start(Path settings) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            if ("POST".equals(exchange.getRequestMethod())) {
                String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reports.add(report);
                System.out.println("report: " + report);
                body = new byte[0];
            } else {
                body = Files.readAllBytes(settings);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args.length > 0 ? args[0] : "stubs/server/settings.json"));
        System.out.println("settings server on http://127.0.0.1:" + PORT + "/");
    }
}
