/*
 * Implements each RequestListener callback as an empty method, so an anonymous subclass overrides
 * only what it needs, such as onSuccess or onFinish.
 */
package nl.obleza.nosvideo.network.http.listener;

import nl.obleza.nosvideo.network.http.HttpRequest;

/**
 * Does nothing on each call; subclasses override what they need.
 */
public class RequestListenerAdapter<T> implements RequestListener<T> {
    @Override
    public void onStart(HttpRequest request) {
    }

    @Override
    public void onSuccess(T responseData, HttpRequest request) {
    }

    @Override
    public void onFailure(Throwable throwable, String response, HttpRequest request) {
    }

    @Override
    public void onFinish(HttpRequest request) {
    }
}
