package nl.obleza.nosvideo.network.http.impl;

import android.content.Context;
import android.util.Log;

import com.b.a.k;

import java.util.Iterator;

import nl.obleza.nosvideo.timerange.DateRange;
import nl.obleza.nosvideo.timerange.EmptyHolder;

import org.apache.http.client.HttpClient;

/**
 * Bus subscriber that writes the manager's server time and replaces its clients.
 */
class BusEventHandler {
    final HttpRequestManager manager;

    BusEventHandler(HttpRequestManager manager) {
        this.manager = manager;
    }

    /**
     * Setting either value releases the download threads' wait loop.
     */
    @k
    public void updateServerTimeEvent(DateRange dateRange) {
        Log.i("","updateServerTimeEvent");
        manager.serverTime = dateRange.getStart();
        manager.serverDate = dateRange.getEnd();
    }

    /**
     * Each thread uses the new client from its next execute; a request in flight keeps the old
     * one.
     */
    @k
    public void toggleTestDataEvent(EmptyHolder holder) {
        for (Iterator iterator = manager.downloadThreads.iterator(); iterator.hasNext();) {
            HttpRequestManager.DownloadThread thread = (HttpRequestManager.DownloadThread) iterator.next();
            HttpClient client = d.a_2.a((Context) manager.context).a(org.apache.http.client.HttpClient.class);
            thread.setHttpClient(client);
        }
    }
}
