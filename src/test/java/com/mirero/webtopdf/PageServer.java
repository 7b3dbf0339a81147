/*
 * Serves pages from the JDK's built-in HTTP server on the loopback address at a port the system
 * picks, answering each request from the pages map by path and counting requests per path in hits.
 * Tests can add or replace pages and read the counts while it runs.
 */
package com.mirero.webtopdf;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves test pages from this machine's loopback address. */
public class PageServer implements AutoCloseable {

    public static final String ARTICLE = "<html><head><title>Article title</title></head><body>"
            + "<div class=\"menu\"><a href=\"/\">Home</a></div><article><h1>Article title</h1>"
            + "<p style=\"color:red\">The first paragraph of the article is long enough to be the article's text, and it goes on.</p>"
            + "<p>The second paragraph, \"quoted\", tells the rest of the story in a few more words.</p>"
            + "<p>" + "A third paragraph repeats itself so that the article holds enough text. ".repeat(8) + "</p>"
            + "</article></body></html>";
    public static final String EMPTY = "<html><head><title>Nothing</title></head><body></body></html>";

    private final HttpServer mServer;
    /**
     * Both maps are concurrent because the server's own thread updates them while the test thread
     * reads and writes.
     */
    public final Map<String, String> pages = new ConcurrentHashMap<>();
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public PageServer() throws IOException {
        pages.put("/article.html", ARTICLE);
        pages.put("/empty.html", EMPTY);
        // Port 0 lets the system pick a free port, so callers must build addresses with url(); a
        // backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            String page = pages.get(path);
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // An unknown path gets a 404 with "not found"; the length sent is the UTF-8 byte
            // count, so non-ASCII pages are not cut short.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    public String url(String path) {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of zero stops at once, without waiting for exchanges still in progress.
        mServer.stop(0);
    }
}
