package nl.obleza.nosvideo.network.http;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * A queued GET request of HttpRequestManager, in progress while it downloads and finished after.
 */
public interface NosHttpRequest extends HttpRequest, HttpUriRequest {
    String getRequestTag();

    void updateHeaders(Header[] headers);

    boolean isCachedResponse();

    boolean isRunning();

    void setRunning(boolean running);

    boolean isFinished();

    void setFinished(boolean finished);
}
