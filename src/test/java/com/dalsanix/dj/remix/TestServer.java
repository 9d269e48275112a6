/*
 * Serves pages from an in-memory map keyed by request path, on the loopback address at port 8000.
 * A stored page comes back with its content type and status 200; any other path gets "missing" as
 * text/plain with 404. Tests add or remove pages while the server runs and read how many requests
 * arrived, and delayMs holds every response back. The constructor starts the server and installs
 * an RSS feed plus one episode file.
 */
package com.dalsanix.dj.remix;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The radio station and podcast host that the track data names, on localhost:8000, with pages
 * that each test sets.
 */
final class TestServer implements AutoCloseable {
    static final String BASE = "http://localhost:8000";

    private final HttpServer server;
    /**
     * Each value is {content type, body}. The handler thread reads the map while test threads
     * change it, hence the concurrent map.
     */
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();
    /**
     * Counted before the delay, so a request shows up even when the client gives up while it
     * waits.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile so the handler thread sees a delay a test sets after the server started.
     */
    volatile long delayMs;

    TestServer() throws IOException {
        // Binding a fixed port means only one open instance at a time; close one before creating
        // the next. Backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the page is still sent.
                Thread.currentThread().interrupt();
            }
            String[] page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = (page != null ? page[1] : "missing").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", page != null ? page[0] : "text/plain");
            // The declared length is the UTF-8 byte count of the body, which can differ from its
            // character count.
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The feed's middle item has no enclosure. Only a.ogg is served, so the b.ogg link in the
        // feed returns 404.
        page("/feed.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title>"
                + "<item><title>Episode A</title><description>The first episode</description>"
                + "<enclosure url=\"" + BASE + "/files/a.ogg\" type=\"audio/ogg\" length=\"12\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Episode B</title><description>The second episode</description>"
                + "<enclosure url=\"" + BASE + "/files/b.ogg\" type=\"audio/ogg\" length=\"12\"/></item>"
                + "</channel></rss>");
        page("/files/a.ogg", "audio/ogg", "OggS episode");
    }

    void page(String path, String type, String body) {
        pages.put(path, new String[]{type, body});
    }

    void remove(String path) {
        pages.remove(path);
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges, and frees port 8000.
        server.stop(0);
    }
}
