package nl.obleza.nosvideo.network.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import nl.obleza.nosvideo.network.http.impl.NosHttpCacheString;
import nl.obleza.nosvideo.network.http.impl.NosHttpRequestImpl;

import org.apache.http.HttpResponse;

public class HttpUtils {
    public static InputStream getContentStream(HttpResponse response) {
        try {
            return response.getEntity().getContent();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a Date header with the current time moved by the server clock's offset from the device
     * clock. A null request gets nothing.
     */
    public static void addNosHeaders(NosHttpRequestImpl request, Context context, Date serverTime, Date deviceTime) {
        if (request != null) {
            long offset = serverTime != null && deviceTime != null ? serverTime.getTime() - deviceTime.getTime() : 0;
            request.setHeader("Date", NosHttpCacheString.formatEEEddMMM(new Date(System.currentTimeMillis() + offset)));
        }
    }
}
