/*
 * Stand-in for the old push back-end: DELETE {base}push/1/{service}/address/gcm/{acit} with Basic
 * authorisation. It keeps the credentials and addresses that its starter gives: 200 for a known
 * address with good credentials (and the address is forgotten), 401 for missing or wrong
 * credentials, 404 for an unknown address.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PushBackend {
    public volatile String clientId;
    public volatile String clientSecret;
    /** Known addresses as "{service}/address/gcm/{acit}". */
    public final Set<String> addresses = ConcurrentHashMap.newKeySet();

    void handle(HttpExchange exchange) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes("UTF-8"));
        String path = exchange.getRequestURI().getPath();
        int start = path.indexOf("/push/1/");
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StubServer.send(exchange, 401, "unauthorized", "text/plain");
        } else if (start < 0 || !addresses.remove(path.substring(start + "/push/1/".length()))) {
            StubServer.send(exchange, 404, "unknown address", "text/plain");
        } else {
            StubServer.send(exchange, 200, "removed", "text/plain");
        }
    }
}
