/*
 * Queues GET requests and runs them on background download threads, with one shared listener list
 * per URL. requestWithHeaders reuses an unfinished request with an equal URI, adds the caller's
 * listener to pendingListeners and queues the request once. A DownloadThread then takes it, posts
 * onStart through ResultNotifier, adds a conditional ETag header from the response cache, executes
 * it, and posts a ResponseDeliveryTask that hands the body to every listener on the main thread.
 * Threads take nothing until the bus handler has set serverTime or deviceTime. Once finished, a
 * request is never reused, so a later call for the same URL starts a new one.
 */
package nl.obleza.nosvideo.network.http.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import javax.inject.Provider;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.squareup.otto.Bus;

import app.util.Logs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import nl.obleza.nosvideo.provider.CacheHolder;
import nl.obleza.nosvideo.provider.HttpClientFactory;
import nl.obleza.nosvideo.util.HttpEntityUtils;
import nl.obleza.nosvideo.network.NetworkMarker;
import nl.obleza.nosvideo.network.http.HttpCache;
import nl.obleza.nosvideo.network.http.HttpUtils;
import nl.obleza.nosvideo.network.http.NosHttpRequest;
import nl.obleza.nosvideo.network.http.listener.RequestListener;
import nl.obleza.nosvideo.services.ServerTimeService;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.json.JSONTokener;

@Singleton
public class HttpRequestManager {

    /**
     * Requests waiting for a download thread; take() blocks the thread while this is empty.
     */
    private final BlockingQueue<NosHttpRequest> requestQueue;
    /**
     * Package-visible so BusEventHandler can swap each thread's HTTP client.
     */
    List<DownloadThread> downloadThreads;
    private final int threadCount;
    /**
     * Weak keys: an entry can vanish once nothing else holds its request; requestQueue holds a
     * queued request strongly. Synchronized, because callers and download threads share it.
     */
    final Map<NosHttpRequest, List<RequestListener<JSONTokener>>> pendingListeners;
    private final HttpCache<String> responseCache;

    final Context context;
    /**
     * Set by BusEventHandler from a DateRange event and passed to HttpUtils.addNosHeaders for each
     * request; download threads wait while both times are null.
     */
    public Date serverTime;
    public Date deviceTime;
    /**
     * Main-looper handler, created lazily by getHandler.
     */
    private Handler handler;

    private static HttpRequestManager instance;

    /**
     * Builds the singleton on the first call, with one download thread and a string cache under
     * the external cache directory, falling back to the internal one. If neither directory exists
     * it returns null and builds nothing. Later calls return the same instance, whatever context
     * they pass.
     */
    public static HttpRequestManager getInstance(Context context) {
        if (instance == null) {
            // The instance outlives any Activity, so it keeps only the application context.
            context = context.getApplicationContext();
            File dir = context.getApplicationContext().getExternalCacheDir();
            if (dir == null) {
                dir = context.getApplicationContext().getCacheDir();
            }
            if (dir == null) {
                return null;
            }
            NosHttpCacheString cache = new NosHttpCacheString(dir.getPath() + "/titles");
            Bus bus = CacheHolder.getBus();
            HttpClientFactory clientFactory = new HttpClientFactory(context);
            instance = new HttpRequestManager(context, 1, cache, bus, clientFactory);

            // Starts ServerTimeService once, together with the instance.
            context.startService(new Intent(context, ServerTimeService.class));
        }
        return instance;
    }

    /**
     * Registers the bus handler before starting threadCount download threads. Each thread gets its
     * own client from httpClientProvider and starts at once, then waits for a server or device
     * time.
     */
    @Inject
    public HttpRequestManager(Context context, int threadCount, HttpCache<String> responseCache, Bus bus, Provider<HttpClient> httpClientProvider) {
        this.requestQueue = new LinkedBlockingQueue<NosHttpRequest>();
        this.downloadThreads = new ArrayList<DownloadThread>();
        this.threadCount = threadCount;
        this.pendingListeners = Collections.synchronizedMap(new WeakHashMap<NosHttpRequest, List<RequestListener<JSONTokener>>>());
        this.context = context;
        this.responseCache = responseCache;

        registerBusEvents(bus);

        for (int i = 0; i < this.threadCount; i++) {
            DownloadThread dt = new DownloadThread(i, httpClientProvider.get());
            downloadThreads.add(dt);
            dt.start();
            Log.i("","downloadThreadStarted");
        }
    }

    /**
     * Synchronized so two download threads can't each create a handler; the handler stays null
     * only while context is null.
     */
    private synchronized Handler getHandler() {
        if (handler == null && context != null) {
            handler = new Handler(context.getMainLooper());
        }
        return handler;
    }

    /**
     * Shorthand for a request with no headers and no marker.
     */
    public NosHttpRequest request(String url, Context context, RequestListener<JSONTokener> listener, int apiVersion) {
        return requestWithSession(url, null, context, listener, apiVersion);
    }

    /**
     * Passes null for both headers and marker onward.
     */
    public NosHttpRequest requestWithSession(String url, NetworkMarker marker, Context context, RequestListener<JSONTokener> listener, int apiVersion) {
        return requestWithHeaders(url, null, null, context, listener, apiVersion);
    }

    /**
     * Returns the request the listener was attached to. On failure it returns null, and the
     * listener, if any, gets onFailure with the throwable and two nulls. Example: two calls for
     * one URL made before a thread takes it both get the same request; its list grows to two
     * listeners and it is queued once. apiVersion applies only when a new request is built, while
     * the given headers are merged into an existing one.
     */
    public NosHttpRequest requestWithHeaders(String url, Header[] headers, NetworkMarker marker, Context context, RequestListener<JSONTokener> listener, int apiVersion) {
        Log.i("","get it man");
        NosHttpRequest request = null;
        try {
            if (context == null) {
                Log.i("","context == null");
                // Thrown to reach the catch below, which reports the failure to the listener.
                throw new NullPointerException();
            }
            request = findRequest(url);
            if (request == null) {
                request = new NosHttpRequestImpl(context, url, apiVersion);
            }
            request.updateHeaders(headers);

            // A running request still gathers listeners here. ResponseDeliveryTask reads the list
            // only when it runs, so a listener added before then also gets the result.
            List<RequestListener<JSONTokener>> activeListeners = pendingListeners.get(request);
            if (activeListeners == null) {
                activeListeners = new ArrayList<RequestListener<JSONTokener>>();
            }
            activeListeners.add(listener);
            // Put back so that a newly built list is stored; a null listener is stored too and
            // skipped later.
            pendingListeners.put(request, activeListeners);

            // Queued only when it is neither queued, in progress nor done, which keeps one queue
            // entry per request.
            if (!requestQueue.contains(request) && !request.isRunning() && !request.isFinished()) {
                requestQueue.add(request);
            }
        } catch (Throwable throwable) {
            if (listener != null) {
                listener.onFailure(throwable, null, null);
            }
        }
        Log.i("","return request");
        return request;
    }

    /**
     * Scans linearly, comparing by URI through NosHttpRequestImpl.equals, and returns the first
     * unfinished match. A URL that doesn't parse as a URI matches nothing, so each call for it
     * builds a new request.
     */
    protected NosHttpRequest findRequest(String url) {
        if (url != null) {
            NosHttpRequestImpl comparing = new NosHttpRequestImpl(null, url);
            // check pending request
            synchronized (pendingListeners) {
                for (NosHttpRequest request : pendingListeners.keySet()) {
                    if (request.equals(comparing)) {
                        if (!request.isFinished()) {
                            return request;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void registerBusEvents(Bus bus) {
        Log.i("","registerForBusEvents");
        bus.register(new BusEventHandler(this));
    }

    /**
     * Worker that loops forever taking requests from the shared queue; the bus handler can replace
     * its HTTP client between requests.
     */
    class DownloadThread extends Thread {
        private final int threadId;
        private HttpClient httpClient;

        public DownloadThread(int threadId, HttpClient httpClient) {
            this.threadId = threadId;
            this.httpClient = httpClient;
        }

        public void setHttpClient(HttpClient httpClient) {
            this.httpClient = httpClient;
        }

        /**
         * Lets the posted tasks reach pendingListeners.
         */
        HttpRequestManager getManager() {
            return HttpRequestManager.this;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Polls every 100 ms until the bus sets serverTime or deviceTime; until then
                    // nothing is taken from the queue.
                    while (serverTime == null && deviceTime == null) {
                        // wait for a valid server time
                        Thread.sleep(100);
                    }

                    final String url;
                    Logs.verbose("Run download thread:" + threadId + " serverTime:" + serverTime);
                    // Blocks until a request is queued.
                    final NosHttpRequest request = requestQueue.take();
                    if (!request.isFinished()) {
                        request.setRunning(true);
                        url = request.getRequestTag();
                        final List<RequestListener<JSONTokener>> pending = pendingListeners.get(request);
                        if (pending == null) {
                            Logs.info("No handler. abort downloading: " + url);
                            continue;
                        }

                        // Downloads only if at least one listener is non-null; for example, a list
                        // holding only null skips the request.
                        boolean hasListeners = false;
                        for (RequestListener<JSONTokener> listener : pending) {
                            if (listener != null) {
                                hasListeners = true;
                            }
                            if (hasListeners) break;
                        }
                        if (!hasListeners) {
                            Logs.info("No (active) handler. abort downloading: " + url);
                            // No longer in progress, so a later listener queues it again.
                            request.setRunning(false);
                            continue;
                        }

                        // Posted before the download starts, so onStart runs on the main thread
                        // ahead of the result, which goes through the same handler.
                        getHandler().post(new ResultNotifier(this, request));

                        NosHttpRequestImpl rq;
                        if (request instanceof NosHttpRequestImpl) {
                            rq = (NosHttpRequestImpl) request;
                        } else {
                            rq = null;
                            Logs.verbose("Request: " + request + " is NOT a NosHttpRequestImpl but: " + request.getClass());
                        }

                        //check is cached:
                        if (rq != null && rq.isCacheable()) {
                            String cacheTag = rq.getRequestTag();
                            Header header = responseCache.getNotModifiedHeader(cacheTag);
                            if (header != null) {
                                // add If-None-Match header
                                request.addHeader(header);
                            }
                        }

                        // add nos headers
                        HttpUtils.addNosHeaders(rq, context, serverTime, deviceTime);

                        Logs.debug("Loading request: " + url + " (Thread #" + threadId + ")");
                        Logs.verbose("Request headers:");
                        Throwable e = null;
                        String responseBody = null;
                        // Stays -1 when execute throws, which delivery treats as a failure.
                        int statusCode = -1;
                        try {
                            HttpResponse response = httpClient.execute(request);

                            Logs.debug("Loading response: " + url + " (Thread #" + threadId + ")");
                            Logs.verbose("Response headers:");
                            statusCode = response.getStatusLine().getStatusCode();

                            // On not-modified the body comes from the cache. If the entry has
                            // expired or its file can't be read, the body is null and delivery
                            // reports a failure.
                            if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
                                responseBody = responseCache.getCacheForRequest(url);
                                if (rq != null) {
                                    rq.setCachedResponse(true);
                                }
                            } else {
                                responseBody = HttpEntityUtils.readBody(response);
                                // Only 200 responses are stored; other statuses keep their body
                                // but are delivered as failures.
                                if (statusCode == HttpStatus.SC_OK) {
                                    // Can be cached
                                    responseCache.storeCacheForResponse(responseBody, response, request);
                                } else {
                                    Logs.verbose("Request FAILED: " + url + " returned: " + statusCode);
                                }
                            }

                            Logs.verbose("Request: " + url + " | using cached response:" +
                                    (request.isCachedResponse() ? "TRUE" : "FALSE"));
                            Logs.verbose("Response body:" + responseBody);
                        } catch (Exception ex) {
                            Logs.error("Error while downloading: " + url);
                            Logs.errorStack(ex);
                            responseBody = null;
                            e = ex;
                        } finally {
                            // Runs on success and error alike, so the request is never left
                            // running; once it is finished, findRequest won't return it again.
                            request.setRunning(false);
                            request.setFinished(true);
                        }
                        // Hands the body, status and any exception to the main thread, where the
                        // listeners are called and the list is removed.
                        getHandler().post(new ResponseDeliveryTask(this, request, responseBody, statusCode, e));
                    }
                } catch (Throwable throwable) {
                    // Catching everything, interruptions included, keeps the loop and the thread
                    // alive.
                    Logs.error("Error in HttpClientThread: " + toString() + " (Thread #" + threadId + ")");
                    Logs.errorStack(throwable);
                }
            }
        }
    }
}
