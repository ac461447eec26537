/*
 * Stand-in for the stats server that FWTW.uploadStats posts to, which cannot be had here: an HTTP
 * server on 127.0.0.1 that accepts POST /stats/, prints each body it gets and keeps it. It is on
 * the test and start class path only, never in the app.
 */
package statsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServer {
    private final HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    /** Starts the server on a free port of 127.0.0.1. */
    public StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stats/", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("stats server received: " + body);
                bodies.add(body);
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    /** The address to give FWTW as fiveways.statsUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stats/";
    }

    /** The bodies received so far, oldest first. */
    public List<String> bodies() {
        return bodies;
    }

    public void stop() {
        server.stop(0);
    }
}
