/*
 * Receives bus events for the request manager. A DateRange event stores its start and end as the
 * manager's server and device times, which releases the waiting download threads. An EmptyHolder
 * event gives each download thread a newly built HTTP client.
 */
package nl.obleza.nosvideo.network.http.impl;

import android.util.Log;

import com.squareup.otto.Subscribe;

import nl.obleza.nosvideo.provider.HttpClientFactory;
import nl.obleza.nosvideo.timerange.DateRange;
import nl.obleza.nosvideo.timerange.EmptyHolder;

import org.apache.http.client.HttpClient;

class BusEventHandler {
    final HttpRequestManager manager;

    BusEventHandler(HttpRequestManager manager) {
        this.manager = manager;
    }

    @Subscribe
    public void updateServerTimeEvent(DateRange dateRange) {
        Log.i("","updateServerTimeEvent");
        manager.serverTime = dateRange.getStart();
        manager.deviceTime = dateRange.getEnd();
    }

    @Subscribe
    public void toggleTestDataEvent(EmptyHolder holder) {
        for (HttpRequestManager.DownloadThread thread : manager.downloadThreads) {
            // Each thread gets its own client, so no client is shared between threads.
            HttpClient client = new HttpClientFactory(manager.context).createHttpClient();
            thread.setHttpClient(client);
        }
    }
}
