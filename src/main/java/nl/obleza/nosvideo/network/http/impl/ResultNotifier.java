/*
 * Calls onStart on each non-null listener attached to a request when its download begins, running
 * on the manager's main-looper handler. It reads the list when it runs, so listeners added later
 * get no onStart but still get the result.
 */
package nl.obleza.nosvideo.network.http.impl;

import java.util.List;

import nl.obleza.nosvideo.network.http.NosHttpRequest;
import nl.obleza.nosvideo.network.http.listener.RequestListener;

import org.json.JSONTokener;

class ResultNotifier implements Runnable {

    final HttpRequestManager.DownloadThread thread;
    final NosHttpRequest request;

    ResultNotifier(HttpRequestManager.DownloadThread thread, NosHttpRequest request) {
        this.thread = thread;
        this.request = request;
    }

    @Override
    public void run() {
        List<RequestListener<JSONTokener>> listeners = thread.getManager().pendingListeners.get(request);
        for (RequestListener<JSONTokener> listener : listeners) {
            if (listener != null) {
                listener.onStart(request);
            }
        }
    }
}
