/*
 * Stand-in for the news API: /mobile/timestamp answers the clock in seconds; every other GET
 * serves a file from the folder that its starter gives, with an ETag made from the content and a
 * 304 for a matching If-None-Match.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewsApi {
    public volatile File root;
    /** Each path asked for, in order. */
    public final List<String> served = new CopyOnWriteArrayList<>();

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        served.add(path);
        if (path.equals("/mobile/timestamp")) {
            StubServer.send(exchange, 200, "{\"timestamp\": " + System.currentTimeMillis() / 1000 + "}", "application/json");
            return;
        }
        File file = root == null ? null : new File(root, path);
        if (file == null || path.contains("..") || !file.isFile()) {
            StubServer.send(exchange, 404, "not found: " + path, "text/plain");
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        String etag = "\"" + md5(content) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            StubServer.send(exchange, 304, new byte[0], null);
        } else {
            StubServer.send(exchange, 200, content, path.endsWith(".json") ? "application/json; charset=UTF-8" : "image/png");
        }
    }

    private static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
