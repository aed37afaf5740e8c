/*
 * Delivers a finished download to its listeners on the main-looper handler the manager posts it
 * to. It removes the request's listener list from pendingListeners before calling anyone, then
 * calls each non-null listener. A listener gets onSuccess with a JSONTokener over the body when
 * the body is non-null and the status is 200 or 304, otherwise onFailure with the exception and
 * body, and onFinish in both cases.
 */
package nl.obleza.nosvideo.network.http.impl;

import app.util.Logs;

import java.util.List;

import nl.obleza.nosvideo.network.http.NosHttpRequest;
import nl.obleza.nosvideo.network.http.listener.RequestListener;

import org.apache.http.HttpStatus;
import org.json.JSONTokener;

class ResponseDeliveryTask implements Runnable {

    final HttpRequestManager.DownloadThread thread;
    final NosHttpRequest request;
    final String responseBody;
    final int statusCode;
    final Throwable error;

    ResponseDeliveryTask(HttpRequestManager.DownloadThread thread, NosHttpRequest request, String responseBody, int statusCode, Throwable e) {
        this.thread = thread;
        this.request = request;
        this.responseBody = responseBody;
        this.statusCode = statusCode;
        this.error = e;
    }

    @Override
    public void run() {
        List<RequestListener<JSONTokener>> listeners = thread.getManager().pendingListeners.get(request);
        // No list means no listener is left, so it returns without any calls.
        if (listeners == null) {
            Logs.debug("NosHttpClient -> list is null for: " + request.getRequestTag());
            return;
        }
        thread.getManager().pendingListeners.remove(request);

        // exec all listeners
        for (RequestListener<JSONTokener> listener : listeners) {
            if (listener != null) {
                // For example, a 404 with a body gives onFailure(null, body, request), since no
                // exception was thrown; a thrown exception gives a null body and status -1.
                if (responseBody == null || (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NOT_MODIFIED)) {
                    listener.onFailure(error, responseBody, request);
                } else {
                    listener.onSuccess(new JSONTokener(responseBody), request);
                }
                listener.onFinish(request);
            }
        }
    }
}
