/*
 * In-memory stand-in for AWS Cognito identity (JSON 1.1: GetId, GetCredentialsForIdentity) and
 * SNS (Query API: CreatePlatformEndpoint, GetEndpointAttributes, Subscribe,
 * GetSubscriptionAttributes, Unsubscribe). ARNs come from the inputs and a counter; an unknown
 * ARN or topic gets SNS's NotFound error (HTTP 404).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AwsStub {
    private static final String SNS_NS = "http://sns.amazonaws.com/doc/2010-03-31/";
    private final AtomicInteger counter = new AtomicInteger();

    /** Topics that exist; Subscribe to any other is NotFound. */
    public final Set<String> topics = ConcurrentHashMap.newKeySet();
    /** Endpoint ARN to its device token. */
    public final Map<String, String> endpoints = new ConcurrentHashMap<>();
    /** Subscription ARN to its attributes. */
    public final Map<String, Map<String, String>> subscriptions = new ConcurrentHashMap<>();

    /**
     * This stub checks no request signature or credentials, unlike AWS, which rejects unsigned or
     * wrongly signed requests.
     */
    void handle(HttpExchange exchange) throws IOException {
        String body = StubServer.body(exchange);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if (target != null) {
            cognito(exchange, target.substring(target.indexOf('.') + 1), body);
        } else {
            sns(exchange, form(body));
        }
    }

    private void cognito(HttpExchange exchange, String action, String body) throws IOException {
        String json;
        if (action.equals("GetId")) {
            json = "{\"IdentityId\":\"eu-west-1:identity-" + counter.incrementAndGet() + "\"}";
        } else if (action.equals("GetCredentialsForIdentity")) {
            // Any IdentityId, even a missing one (giving ""), gets credentials in this stub.
            // Cognito answers an identity it does not know with an error.
            Matcher id = Pattern.compile("\"IdentityId\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            String identity = id.find() ? id.group(1) : "";
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            json = "{\"IdentityId\":\"" + identity + "\",\"Credentials\":{\"AccessKeyId\":\"key-" + counter.incrementAndGet()
                    + "\",\"SecretKey\":\"secret\",\"SessionToken\":\"session-" + identity + "\",\"Expiration\":" + expiration + "}}";
        } else {
            StubServer.send(exchange, 400, "{\"__type\":\"InvalidAction\",\"message\":\"" + action + "\"}", "application/x-amz-json-1.1");
            return;
        }
        StubServer.send(exchange, 200, json, "application/x-amz-json-1.1");
    }

    private void sns(HttpExchange exchange, Map<String, String> params) throws IOException {
        String action = params.get("Action");
        String result;
        if ("CreatePlatformEndpoint".equals(action)) {
            String token = params.get("Token");
            String arn = null;
            for (Map.Entry<String, String> endpoint : endpoints.entrySet()) {
                if (endpoint.getValue().equals(token)) {
                    arn = endpoint.getKey();
                }
            }
            if (arn == null) {
                arn = params.get("PlatformApplicationArn") + "/endpoint/" + counter.incrementAndGet();
                endpoints.put(arn, token);
            }
            result = "<EndpointArn>" + arn + "</EndpointArn>";
        } else if ("GetEndpointAttributes".equals(action)) {
            String token = endpoints.get(params.get("EndpointArn"));
            if (token == null) {
                notFound(exchange, "Endpoint does not exist");
                return;
            }
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("Token", token);
            // Enabled is always "true" in this stub. In SNS it reflects the endpoint's state and
            // is "false" for a disabled endpoint.
            attributes.put("Enabled", "true");
            result = attributes(attributes);
        } else if ("Subscribe".equals(action)) {
            String topic = params.get("TopicArn");
            if (!topics.contains(topic) || !endpoints.containsKey(params.get("Endpoint"))) {
                notFound(exchange, "Topic or endpoint does not exist");
                return;
            }
            String arn = topic + ":" + counter.incrementAndGet();
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("SubscriptionArn", arn);
            attributes.put("TopicArn", topic);
            attributes.put("Protocol", params.get("Protocol"));
            attributes.put("Endpoint", params.get("Endpoint"));
            subscriptions.put(arn, attributes);
            result = "<SubscriptionArn>" + arn + "</SubscriptionArn>";
        } else if ("GetSubscriptionAttributes".equals(action)) {
            Map<String, String> attributes = subscriptions.get(params.get("SubscriptionArn"));
            if (attributes == null) {
                notFound(exchange, "Subscription does not exist");
                return;
            }
            result = attributes(attributes);
        } else if ("Unsubscribe".equals(action)) {
            if (subscriptions.remove(params.get("SubscriptionArn")) == null) {
                notFound(exchange, "Subscription does not exist");
                return;
            }
            result = null;
        } else {
            StubServer.send(exchange, 400, error("InvalidAction", String.valueOf(action)), "text/xml");
            return;
        }
        StubServer.send(exchange, 200, "<" + action + "Response xmlns=\"" + SNS_NS + "\">"
                + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "<ResponseMetadata><RequestId>request-" + counter.incrementAndGet() + "</RequestId></ResponseMetadata></"
                + action + "Response>", "text/xml");
    }

    private static String attributes(Map<String, String> attributes) {
        StringBuilder xml = new StringBuilder("<Attributes>");
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            xml.append("<entry><key>").append(entry.getKey()).append("</key><value>").append(entry.getValue()).append("</value></entry>");
        }
        return xml.append("</Attributes>").toString();
    }

    private void notFound(HttpExchange exchange, String message) throws IOException {
        StubServer.send(exchange, 404, error("NotFound", message), "text/xml");
    }

    private String error(String code, String message) {
        return "<ErrorResponse xmlns=\"" + SNS_NS + "\"><Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + message
                + "</Message></Error><RequestId>request-" + counter.incrementAndGet() + "</RequestId></ErrorResponse>";
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
