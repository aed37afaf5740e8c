/*
 * Stand-in for the servers that cannot be had here, on 127.0.0.1:80 and (HTTPS) 443 for tests and
 * the start command: the news API (GET), AWS Cognito identity and SNS (POST) and the old push
 * back-end (DELETE). The code's host names reach it through stubs/hosts and stubs/regions.xml.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class StubServer {
    public static final int PORT = 80;
    private static final int HTTPS_PORT = 443;
    private static StubServer instance;

    public final NewsApi newsApi = new NewsApi();
    public final AwsStub aws = new AwsStub();
    public final PushBackend pushBackend = new PushBackend();

    /**
     * Starts the one server of this JVM on first use and returns it.
     */
    public static synchronized StubServer start() throws IOException, GeneralSecurityException {
        if (instance == null) {
            StubServer stub = new StubServer();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
            // The key and certificate that the build made, through javax.net.ssl.keyStore.
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            for (HttpServer server : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0), https}) {
                server.createContext("/", exchange -> {
                    try {
                        stub.dispatch(exchange);
                    } catch (RuntimeException e) {
                        send(exchange, 500, String.valueOf(e), "text/plain");
                    }
                });
                server.start();
            }
            instance = stub;
        }
        return instance;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("POST")) {
            aws.handle(exchange);
        } else if (method.equals("DELETE")) {
            pushBackend.handle(exchange);
        } else {
            newsApi.handle(exchange);
        }
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        send(exchange, status, body.getBytes("UTF-8"), contentType);
    }

    static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
