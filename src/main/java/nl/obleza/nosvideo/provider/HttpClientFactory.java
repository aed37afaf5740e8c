/*
 * Supplies HttpClient instances as a Guice Provider. Each get call builds a new NosHttpClient
 * bound to the stored context, or returns null while the static disabled flag is true.
 */
package nl.obleza.nosvideo.provider;

import android.content.Context;

import app.util.Logs;

import com.google.inject.Provider;

import org.apache.http.client.HttpClient;

import nl.obleza.nosvideo.network.http.NosHttpClient;

public class HttpClientFactory implements Provider<HttpClient> {

	private static boolean disabled = false;

	private Context context;

	@Override
	public HttpClient get() {
		return createHttpClient();
	}

	public HttpClientFactory( Context context ) {
		this.context = context;
	}

	public HttpClient createHttpClient() {
		Logs.verbose("[HttpClient get()]");
		return disabled ? null : new NosHttpClient(context);
	}

}
