package nl.obleza.nosvideo.network.http.listener;

import nl.obleza.nosvideo.network.http.HttpRequest;

/**
 * Receives the outcome of a request on the main looper.
 */
public interface RequestListener<T> {
    void onStart(HttpRequest request);

    void onSuccess(T responseData, HttpRequest request);

    void onFailure(Throwable throwable, String response, HttpRequest request);

    void onFinish(HttpRequest request);
}
