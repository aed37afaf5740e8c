/*
 * Subclasses DefaultHttpClient; both constructors take a Context without using it, and the second
 * passes its HttpParams on.
 */
package nl.obleza.nosvideo.network.http;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The app's Apache HTTP client.
 */
public class NosHttpClient extends DefaultHttpClient {
    public NosHttpClient(Context context) {
        super();
    }

    public NosHttpClient(Context context, HttpParams params) {
        super(params);
    }
}
