package nl.obleza.nosvideo.network.http;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * A queued GET request of HttpRequestManager. setCacheable and isAborted2 mark it in progress,
 * setRetryable and isCancelled mark it finished, isRetryable tells that the body came from the
 * cache.
 */
public interface NosHttpRequest extends HttpRequest, HttpUriRequest {
    String getRequestTag();

    void setHeaders2(Header[] headers);

    boolean isRetryable();

    boolean isAborted2();

    void setCacheable(boolean running);

    boolean isCancelled();

    void setRetryable(boolean finished);
}
