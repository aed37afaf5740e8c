/*
 * Fetches a JSON timestamp over HTTP on an IntentService worker thread and converts it to
 * milliseconds. It then hands the server/device time pair to ServerTimeBroadcast, which a Handler
 * runs on the thread that constructed the service. fetchUrlContent performs the request and
 * returns the body, or null. onHandleIntent falls back to the device clock whenever that body is
 * missing or cannot be parsed.
 */
package nl.obleza.nosvideo.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import com.squareup.otto.Bus;

import app.util.Logs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import nl.obleza.nosvideo.network.http.NosHttpClient;
import nl.obleza.nosvideo.provider.CacheHolder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeService extends IntentService {

	Bus eventBus;
	private int timeoutSeconds;
	/**
	 * Created in the constructor, so it is bound to the constructing thread's Looper;
	 * onHandleIntent runs on the worker thread, and posting through this handler moves the
	 * event-bus call off that worker.
	 */
	private Handler handler;

	public ServerTimeService() {
		super("nl.nos.app.services.ServerTimeService");
		eventBus = CacheHolder.getBus();
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String timestampUrl = "http://api.videoapp.example/mobile/timestamp";
		Logs.verbose("Request serverTime from " + timestampUrl);

		final String serverTimeResponse = fetchUrlContent(timestampUrl);
		// Defaults to the device clock, so a failed request or a bad body still broadcasts, with
		// serverTime only slightly earlier than deviceTime.
		long serverDate = System.currentTimeMillis();
		if (serverTimeResponse != null) {
			try {
				final JSONObject json = new JSONObject(serverTimeResponse);
				// The value is multiplied into milliseconds for Date, e.g. 1500 becomes 1,500,000.
				serverDate = json.getLong("timestamp") * 1000;
				Logs.info("Server timestamp: " + serverDate);
			} catch (JSONException e) {
				Logs.error("Error while parsing date:" + serverTimeResponse
						+ ". Err:" + e.getMessage());
			}
		}
		// Taken after the request has returned, so the pair marks when the response was handled,
		// not when the request was sent.
		final Date deviceDate = new Date(System.currentTimeMillis());

		handler.post(new ServerTimeBroadcast(this, new Date(serverDate),
				deviceDate));
	}

	public String fetchUrlContent(final String url) {
		String resultString = null;
		final BasicHttpParams params = new BasicHttpParams();
		// With redirects off, a 3xx reply fails the 200 check below and the method returns null.
		HttpClientParams.setRedirecting(params, false);

		// The connect and read timeouts are set only for a positive timeoutSeconds; at 0 the
		// client keeps its defaults.
		if (timeoutSeconds > 0) {
			final int timeoutMillis = timeoutSeconds * 1000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
			HttpConnectionParams.setSoTimeout(params, timeoutMillis);
		}

		final HttpClient httpClient = new NosHttpClient(this, params);
		final HttpGet httpGet = new HttpGet(url);
		final BasicHttpContext localContext = new BasicHttpContext();
		try {
			final HttpResponse response = httpClient.execute(httpGet,
					localContext);
			Logs.verbose("Received server time (response code: %d)", response
					.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				final InputStream responseStream = response.getEntity()
						.getContent();
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(responseStream));
				final StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine strips line terminators, so a multi-line body is joined with no
				// separator, which a JSON object tolerates.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				resultString = sb.toString();
			}
		} catch (final IllegalStateException e) {
			// Each failure is only logged and leaves resultString null, which onHandleIntent
			// treats as no server time.
			Logs.errorStack(e);
		} catch (final ClientProtocolException e) {
			Logs.errorStack(e);
		} catch (final IOException e) {
			Logs.errorStack(e);
		} finally {
			// Closes the response stream and the connection along with this client.
			httpClient.getConnectionManager().shutdown();
		}
		return resultString;
	}
}
