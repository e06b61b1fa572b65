package com.mivorio.dev628627.app956934;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web server at http://localhost:8080 that the track data names, which is not
 * part of this program: tracks under /audio/, the live stream /live, the SHOUTcast status page
 * /7.html and the M3U list /playlist.m3u; also a slow track, an HTML page and a 404 for anything
 * else. The start command and the tests run it; no app class calls it.
 */
final class LocalServer implements AutoCloseable {
    static final String STATUS_LINE = "<html><body>3,1,7,100,2,128,Test Song - Test Artist</body></html>";

    private final HttpServer server;
    /** The body of /7.html; null drops the request, as a station that cannot be reached. */
    volatile String statusPage = STATUS_LINE;
    /** How long the M3U list takes to answer. */
    volatile long listDelayMillis;
    volatile boolean listRequested;
    /** Tracks under /audio/ answer as slowly as /slow.mp3. */
    volatile boolean slowAudio;

    LocalServer(int port) throws IOException {
        server = bind(port);
        server.createContext("/", this::handle);
        server.start();
    }

    /** A fixed port may still be held by another test run on this machine; it is waited for. */
    private static HttpServer bind(int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (java.net.BindException e) {
                if (port == 0 || attempt == 600) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/slow.mp3") || (slowAudio && path.startsWith("/audio/"))) {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 100 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // The client stopped reading.
            }
            return;
        }
        if (path.startsWith("/audio/") || path.equals("/live")) {
            send(exchange, 200, "audio/mpeg", ("audio of " + path).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/7.html")) {
            String page = statusPage;
            if (page == null) {
                exchange.close();
                return;
            }
            send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/playlist.m3u")) {
            listRequested = true;
            try {
                Thread.sleep(listDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(exchange, 200, "audio/x-mpegurl",
                    ("#EXTM3U\n" + url("/audio/track2.mp3") + "\n\naudio/track3.mp3\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
