/*
 * GET request whose URL is also parsed into a java.net.URI that serves as its identity: equals and
 * getRequestTag both use it, and the request manager relies on this to join calls for one URL into
 * one request. It also carries the running, finished and cached-response flags that the download
 * threads set, and an Accept header chosen from the API version.
 */
package nl.obleza.nosvideo.network.http.impl;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import nl.obleza.nosvideo.network.http.NosHttpRequest;

import org.apache.http.Header;
import org.apache.http.RequestLine;
import org.apache.http.message.BasicHttpRequest;

public class NosHttpRequestImpl extends BasicHttpRequest implements NosHttpRequest {

    private WeakReference<Context> contextRef;
    /**
     * Null when the string isn't a valid URI; such a request equals only itself and has a null
     * tag.
     */
    private URI uri;

    private int apiVersion = 0;
    private int priority = 1;
    private int retryCount = 0;
    private boolean cachedResponse = false;
    private boolean cacheable = true;
    private boolean running = false;
    private boolean finished = false;

    /**
     * The request line keeps uriString as given, while getURI and getRequestTag use the parsed
     * form.
     */
    public NosHttpRequestImpl(Context context, String uriString, int apiVersion) {
        super("GET", uriString);
        setUri(uriString);
        setContext(context);
        setApiVersion(apiVersion);
    }

    public NosHttpRequestImpl(Context context, String uriString) {
        this(context, uriString, 0);
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public String getRequestTag() {
        return uri != null ? uri.toString() : null;
    }

    public void setUri(String uriString) {
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            uri = null;
        }
    }

    @Override
    public void updateHeaders(Header[] headers){
        if (headers != null) {
            if (this.headergroup == null) {
                this.setHeaders(headers);
            } else {
                for (Header header : headers) {
                    if (this.headergroup.containsHeader(header.getName())) {
                        this.headergroup.updateHeader(header);
                    } else {
                        this.headergroup.addHeader(header);
                    }
                }
            }
        }
    }

    @Override
    public boolean isCachedResponse() {
        return cachedResponse;
    }

    public void setCachedResponse(boolean cached) {
        this.cachedResponse = cached;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) result = true;
        else if (o instanceof NosHttpRequestImpl) {
            URI oUri = ((NosHttpRequestImpl) o).getURI();
            if (oUri != null && uri != null) {
                result = uri.equals(oUri);
            }
        }
        return result;
    }

    /**
     * A weak reference does not keep the context alive while the request waits.
     */
    public void setContext(Context context) {
        if (context != null) {
            contextRef = new WeakReference<Context>(context);
        } else {
            contextRef = null;
        }
    }

    public void abort() {

    }

    public String getMethod() {
        String result = null;
        RequestLine requestLine = getRequestLine();
        if (requestLine != null) {
            result = requestLine.getMethod();
        }
        return result;
    }

    public boolean isAborted() {
        return false;
    }

    /**
     * Synchronized, like the other flags, because download threads write them while callers read
     * them.
     */
    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public synchronized boolean isFinished() {
        return finished;
    }

    @Override
    public synchronized void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * A positive version sets a single Accept header; for example, 3 gives
     * application/vnd.nos.core.api.v3+json. Zero or less removes every Accept header.
     */
    public void setApiVersion(int version) {
        apiVersion = version;
        if (apiVersion > 0) {
            setHeader("Accept", String.format(Locale.US, "application/vnd.nos.core.api.v%d+json", apiVersion));
        } else {
            removeHeaders("Accept");
        }
    }
}
