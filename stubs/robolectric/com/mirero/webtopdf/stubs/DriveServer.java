/*
 * A small working replacement for Google Drive's server (which can't be had here), for the tests
 * and the start: an HTTP server on this machine that stores files in memory and answers the
 * requests that the real Drive client (google-api-services-drive) sends for DriveHelper's calls:
 * list files (with a query of "field = 'value'" and "trashed = false" terms joined by "and"),
 * create a folder or a file's metadata, upload content (resumable upload), get
 * metadata and content. Requests without an Authorization header are refused. While "failing"
 * is set, it answers every request with an error, as a server that is down.
 * DriveHelper uses it when the system property DriveHelper.DRIVE_ROOT_URL_PROPERTY holds rootUrl().
 */
package com.mirero.webtopdf.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class DriveServer implements AutoCloseable {

    /** A stored file or folder. */
    public static class StoredFile {
        public String id;
        public String name;
        public String mimeType;
        public List<String> parents;
        public boolean trashed;
        public byte[] content = new byte[0];
    }

    public final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    public volatile boolean failing;

    private final HttpServer mServer;
    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final Gson mGson = new Gson();

    public DriveServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, error(e.toString()));
            }
        });
        mServer.start();
    }

    public String rootUrl() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + "/";
    }

    /** The stored files with this name. */
    public List<StoredFile> named(String name) {
        List<StoredFile> result = new ArrayList<>();
        for (StoredFile file : files.values()) {
            if (file.name.equals(name)) result.add(file);
        }
        return result;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (failing) {
            send(exchange, 503, error("Service unavailable"));
            return;
        }
        // Any Authorization value is accepted here, where the real Drive checks the token and also
        // answers 401 for an invalid one.
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            send(exchange, 401, error("Login required"));
            return;
        }
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method != null ? method : exchange.getRequestMethod();
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        byte[] body = (gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();

        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            JsonObject list = new JsonObject();
            list.add("files", mGson.toJsonTree(metadataOf(matching(parameter(query, "q")))));
            send(exchange, 200, list.toString());
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            StoredFile file = mGson.fromJson(new String(body, StandardCharsets.UTF_8), StoredFile.class);
            // Ids are counted from 1, so the first created file gets "file1" and the next "file2",
            // unlike the opaque ids that Drive gives.
            file.id = "file" + mNextId.getAndIncrement();
            file.content = new byte[0];
            files.put(file.id, file);
            send(exchange, 200, metadata(file));
        } else if (path.startsWith("/upload/drive/v3/files/") && query.contains("upload_id=")) {
            // the content, sent to the session's address
            StoredFile file = find(exchange, path.substring("/upload/drive/v3/files/".length()));
            if (file != null) {
                // The whole body replaces the content in one request and Content-Range is ignored,
                // whereas Drive also takes a resumable upload in chunks and answers 308 until the
                // last one.
                file.content = body;
                send(exchange, 200, metadata(file));
            }
        } else if (path.startsWith("/upload/drive/v3/files/")) {
            // a resumable upload starts: answer the session's address
            StoredFile file = find(exchange, path.substring("/upload/drive/v3/files/".length()));
            if (file != null) {
                exchange.getResponseHeaders().set("Location", rootUrl() + path.substring(1) + "?uploadType=resumable&upload_id=" + file.id);
                send(exchange, 200, "");
            }
        } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
            StoredFile file = find(exchange, path.substring("/drive/v3/files/".length()));
            if (file != null && query.contains("alt=media")) {
                exchange.getResponseHeaders().set("Content-Type", file.mimeType == null ? "application/octet-stream" : file.mimeType);
                exchange.sendResponseHeaders(200, file.content.length == 0 ? -1 : file.content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file.content);
                }
            } else if (file != null) {
                send(exchange, 200, metadata(file));
            }
        } else {
            // Other calls, such as deleting or updating a file, get a 404 here, where Drive
            // carries them out.
            send(exchange, 404, error("Not found: " + method + " " + path));
        }
    }

    /** The files that match every term of the query, or all of them without one. */
    private List<StoredFile> matching(String q) {
        List<StoredFile> result = new ArrayList<>();
        for (StoredFile file : files.values()) {
            boolean matches = true;
            // Only "=" terms on name, mimeType and trashed are understood; any other field never
            // matches, and a term without " = " throws and gets a 400, where Drive's query
            // language also has operators such as contains and "in parents".
            for (String term : q == null ? new String[0] : q.split(" and ")) {
                String[] parts = term.trim().split(" = ", 2);
                String value = parts[1].replaceAll("^'|'$", "");
                String actual = parts[0].equals("name") ? file.name : parts[0].equals("mimeType") ? file.mimeType
                        : parts[0].equals("trashed") ? String.valueOf(file.trashed) : null;
                matches &= value.equals(actual);
            }
            if (matches) result.add(file);
        }
        return result;
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private StoredFile find(HttpExchange exchange, String id) throws IOException {
        StoredFile file = files.get(id);
        if (file == null) {
            send(exchange, 404, error("File not found: " + id));
        }
        return file;
    }

    private List<JsonObject> metadataOf(List<StoredFile> stored) {
        List<JsonObject> result = new ArrayList<>();
        for (StoredFile file : stored) {
            result.add(mGson.fromJson(metadata(file), JsonObject.class));
        }
        return result;
    }

    private String metadata(StoredFile file) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        json.addProperty("mimeType", file.mimeType);
        json.add("parents", mGson.toJsonTree(file.parents));
        return json.toString();
    }

    private static String error(String message) {
        // The code is always 0 in this stub, while Drive's error body carries the HTTP status.
        return "{\"error\":{\"code\":0,\"message\":\"" + message.replace("\"", "'") + "\"}}";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
