/*
 * Per URL, gives the header for a not-modified check and the cached body, and stores a response
 * body along with its response and request.
 */
package nl.obleza.nosvideo.network.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * A response cache keyed by URL.
 */
public interface HttpCache<T> {
    Header getNotModifiedHeader(String url);

    T getCacheForRequest(String url);

    boolean storeCacheForResponse(T responseBody, HttpResponse response, org.apache.http.HttpRequest request);
}
