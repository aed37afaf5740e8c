/*
 * Tests the download stack: HttpRequestManager with a NosHttpCacheString on disk and a private
 * Otto bus, talking to the stub server's news API, whose served list counts requests per path.
 * start() marks external storage as mounted and builds a fresh manager for each test; serverTime()
 * posts a DateRange on that bus, and the first sharing test shows that queued downloads wait for
 * it. Recorder captures the listener callbacks so tests can wait on finished and then read the
 * body or the failure. Other tests cover the ETag cache, expiry by the Expires header, HTTP date
 * parsing and client renewal on EmptyHolder.
 */
package nl.obleza.nosvideo.network.http.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import nl.obleza.nieuwsuur.app.Device;
import nl.obleza.nosvideo.network.http.HttpRequest;
import nl.obleza.nosvideo.network.http.NosHttpRequest;
import nl.obleza.nosvideo.network.http.listener.RequestListenerAdapter;
import nl.obleza.nosvideo.provider.CacheHolder;
import nl.obleza.nosvideo.provider.HttpClientFactory;
import nl.obleza.nosvideo.services.ServerTimeService;
import nl.obleza.nosvideo.timerange.DateRange;
import nl.obleza.nosvideo.timerange.EmptyHolder;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpStackTest {
    private static final String ITEM = "http://api.broadcaster.example/mobile/item/123/summary/phone.json";
    private StubServer stub;
    private Context context;
    private File cacheDir;
    private Bus bus;
    private HttpRequestManager manager;

    static class Recorder extends RequestListenerAdapter<JSONTokener> {
        String body;
        Throwable failure;
        boolean failed;
        boolean finished;

        @Override
        public void onSuccess(JSONTokener responseData, HttpRequest request) {
            try {
                // nextValue reads one JSON value and toString writes it back out, so later
                // comparisons are made against compact JSON text.
                body = responseData.nextValue().toString();
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onFailure(Throwable throwable, String response, HttpRequest request) {
            failed = true;
            failure = throwable;
        }

        @Override
        public void onFinish(HttpRequest request) {
            finished = true;
        }
    }

    @Before
    public void start() throws Exception {
        stub = Device.servers();
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cacheDir = new File(context.getCacheDir(), "http");
        // ThreadEnforcer.ANY lets the test thread post DateRange and EmptyHolder events directly,
        // and Otto then delivers them on that same thread.
        bus = new Bus(ThreadEnforcer.ANY);
        // The tests read downloadThreads.get(0), so at least one download thread must exist after
        // construction.
        manager = new HttpRequestManager(context, 1, new NosHttpCacheString(cacheDir.getPath()), bus, new HttpClientFactory(context));
    }

    private void serverTime() {
        // Any DateRange on this bus serves as the server time here; its start and end are both
        // now.
        bus.post(new DateRange(new Date(), new Date()));
    }

    private int served(String path) {
        // Counts how often the stub served this exact path, so tests compare the count before and
        // after.
        return Collections.frequency(stub.newsApi.served, path);
    }

    @Test
    public void serverTimeServiceBroadcastsTheServersClock() throws Exception {
        // A one-element array, so the anonymous subscriber can set the value from inside its
        // method.
        DateRange[] received = {null};
        Object subscriber = new Object() {
            @Subscribe
            public void on(DateRange range) {
                received[0] = range;
            }
        };
        CacheHolder.getBus().register(subscriber);
        try {
            // The service posts on the shared CacheHolder bus, not the private one, so the
            // subscriber registers there; unregistering in finally keeps it from outliving the
            // test.
            Robolectric.buildService(ServerTimeService.class).create().startCommand(0, 1);
            Device.waitFor(() -> received[0] != null);
        } finally {
            CacheHolder.getBus().unregister(subscriber);
        }
        // The range start must lie within 5000 ms of the local clock.
        assertTrue(Math.abs(received[0].getStart().getTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void requestsForOneUrlShareOneDownloadAfterServerTime() throws Exception {
        String path = "/mobile/video/9/detail.json";
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // The count before is kept because the checks are on the difference.
        int before = served(path);
        manager.request("http://api.videoapp.example" + path, context, first, 0);
        manager.request("http://api.videoapp.example" + path, context, second, 0);
        // Waits 300 ms, long enough for a download that ignored the missing server time to appear
        // in served.
        Thread.sleep(300);
        assertEquals("downloads wait for the server time", before, served(path));
        serverTime();
        Device.waitFor(() -> first.finished && second.finished);
        // Two requests for one URL cost exactly one download, and both listeners receive the same
        // body.
        assertEquals(before + 1, served(path));
        assertTrue(first.body.contains("9-high.mp4"));
        assertEquals(first.body, second.body);
    }

    @Test
    public void urlFirstAskedWithoutAListenerIsFetchedForTheNextCaller() throws Exception {
        serverTime();
        NosHttpRequest unheard = manager.request(ITEM, context, null, 0);
        Thread.sleep(300);
        Recorder later = new Recorder();
        // A second call for the same URL returns the very same request object and attaches the new
        // listener to it, and that listener still receives the body.
        assertSame(unheard, manager.request(ITEM, context, later, 0));
        Device.waitFor(() -> later.finished);
        assertEquals("{\"item\":{\"id\":123,\"title\":\"Kabinet valt\"}}", later.body);
    }

    @Test
    public void cachedUrlIsRevalidatedAndServedFromTheCache() throws Exception {
        serverTime();
        Recorder fresh = new Recorder();
        // The first fetch stores the body and its ETag in the cache.
        manager.request(ITEM, context, fresh, 0);
        Device.waitFor(() -> fresh.finished);

        Recorder again = new Recorder();
        NosHttpRequest request = manager.request(ITEM, context, again, 0);
        Device.waitFor(() -> again.finished);
        // The second fetch sends If-None-Match; the stub's 304 makes the request use the cached
        // body.
        assertTrue("answered 304 and taken from the cache", request.isCachedResponse());
        assertEquals(fresh.body, again.body);

        // The cache index outlives the cache object.
        assertEquals(request.getFirstHeader("If-None-Match").getValue(),
                new NosHttpCacheString(cacheDir.getPath()).getNotModifiedHeader(ITEM).getValue());
    }

    @Test
    public void errorAnswerReachesOnFailure() throws Exception {
        serverTime();
        Recorder missing = new Recorder();
        // Item 404 is answered as an error: onFailure and onFinish run but onSuccess does not, so
        // body stays null.
        manager.request("http://api.broadcaster.example/mobile/item/404/summary/phone.json", context, missing, 0);
        Device.waitFor(() -> missing.finished);
        assertTrue(missing.failed);
        assertNull(missing.body);
    }

    @Test
    public void emptyHolderGivesEachThreadANewClient() throws Exception {
        // httpClient is private on the download thread, so it is read by reflection both before
        // and after the event.
        Object before = ReflectionHelpers.getField(manager.downloadThreads.get(0), "httpClient");
        // Delivered synchronously, so the client is already swapped when the check runs; the
        // download after it shows the new client works.
        bus.post(new EmptyHolder());
        assertNotSame(before, ReflectionHelpers.getField(manager.downloadThreads.get(0), "httpClient"));
        serverTime();
        Recorder after = new Recorder();
        manager.request(ITEM, context, after, 0);
        Device.waitFor(() -> after.finished);
        assertEquals("{\"item\":{\"id\":123,\"title\":\"Kabinet valt\"}}", after.body);
    }

    @Test
    public void cacheEntriesExpireByTheirExpiresHeader() {
        NosHttpCacheString cache = new NosHttpCacheString(new File(context.getCacheDir(), "expiry").getPath());
        HttpResponse expired = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        expired.addHeader("ETag", "\"a\"");
        // A date long past, so this entry is expired as soon as it is stored; the second entry has
        // no Expires header and stays valid.
        expired.addHeader("Expires", "Sun, 06 Nov 1994 08:49:37 GMT");
        cache.storeCacheForResponse("old", expired, new NosHttpRequestImpl(context, "http://x.example/old"));
        HttpResponse lasting = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        lasting.addHeader("ETag", "\"b\"");
        cache.storeCacheForResponse("new", lasting, new NosHttpRequestImpl(context, "http://x.example/new"));

        // An expired entry is neither served nor offered for revalidation, so getNotModifiedHeader
        // returns null for it too.
        assertFalse(cache.hasCacheForRequest("http://x.example/old"));
        assertNull(cache.getNotModifiedHeader("http://x.example/old"));
        assertEquals("new", cache.getCacheForRequest("http://x.example/new"));
        assertEquals("\"b\"", cache.getNotModifiedHeader("http://x.example/new").getValue());
    }

    @Test
    public void httpDatesParseAndFormat() {
        Date date = NosHttpCacheString.parseEEEddMMM("Sun, 06 Nov 1994 08:49:37 GMT", 0);
        // The instant in milliseconds since the epoch, parsed as GMT.
        assertEquals(784111777000L, date.getTime());
        // Formatting drops the day's leading zero (06 becomes 6), yet the output parses back to
        // the same instant.
        assertEquals("Sun, 6 Nov 1994 08:49:37 GMT", NosHttpCacheString.formatEEEddMMM(date));
        assertEquals(date, NosHttpCacheString.parseEEEddMMM(NosHttpCacheString.formatEEEddMMM(date), 0));
        // An unknown month name gives null rather than an exception.
        assertNull(NosHttpCacheString.parseEEEddMMM("Sun, 06 Foo 1994 08:49:37 GMT", 0));
    }
}
