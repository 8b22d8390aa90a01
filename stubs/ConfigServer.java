/*
 * Stand-in for the launcher's configuration server (MainActivity.configUrl), which cannot be had here.
 * Start: java stubs/ConfigServer.java PORT FILE, then point the app's JVM at it with
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT. It answers GET /android/update.php, for
 * action=getAppConfig and action=Watchdog alike, with the JSON object in FILE, read anew at each request,
 * and prints each request's query.
 */

package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

public class ConfigServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]), System.out::println);
    }

    public static HttpServer start(int port, Path file, Consumer<String> requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/android/update.php", exchange -> {
            requests.accept(exchange.getRequestURI().getRawQuery());
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
