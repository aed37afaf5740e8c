/*
 * Holds the single configured state of the push client and its shared HTTP helper. configure
 * validates a SoldaNorConfig, loads the client token through AcitProvider and clears the stored
 * GCM registration when the recorded version differs from the current versionName; unregister then
 * runs UnregisterTask, which calls sendRequest. sendRequest leaves the status and body in the
 * static lastResponse, which callers read after a false return.
 */
package soldanor;

import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public enum SoldaNor {
	INSTANCE;
	
	private boolean configured = false;
	protected boolean registered = false;
	protected SoldaNorConfig config;
	private static com.google.android.gms.gcm.GoogleCloudMessaging gcmClient = null;
	
	private static int requestCount = 0;
	
	/**
	 * Logs and returns false until a configure call has validated.
	 */
	private static boolean isConfigured() {
		if( !INSTANCE.configured ) {
			Log.e("SoldaNor", "The SoldaNor environment has not been configured correctly. Make sure all the SoldaNorConfig properties have been set.");
			return false;
		}
		return true;
	}
	
	String acit;
	
	public static boolean configure(SoldaNorConfig config) {
		INSTANCE.config = config;
		// validate also normalizes config.baseUrl before any request builds a URL from it.
		INSTANCE.configured = config.validate();
		
		if (INSTANCE.configured) {
			INSTANCE.acit = AcitProvider.getToken();
			INSTANCE.registered = true;
			
			try {
				String storedVersion = GcmPrefs.getStoredVersion(config.activity.getApplicationContext());
				String appVersion = config.activity.getPackageManager().getPackageInfo(config.activity.getPackageName(), 0).versionName;
				// With no recorded version the stored value is an empty string, so a first run
				// also clears the registration.
				if (!storedVersion.equals(appVersion))
				{
					GcmPrefs.clearRegistration(config.activity.getApplicationContext());
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("SoldaNor", "Failed to find packagename while trying to get the application version.");
			}
		}
		
		return INSTANCE.configured;
	}
	
	public static void unregister() {
		if (isConfigured()) {
			new UnregisterTask().execute();
		}
	}
	
	/**
	 * Each sendRequest overwrites it, so read it right after the call it belongs to.
	 */
	static String lastResponse;

	static boolean sendRequest(String url, String method, String content, String contentType) {
		HttpURLConnection connection = null;
		try {
			URL serviceUrl = new URL(url);

			connection = (HttpURLConnection)serviceUrl.openConnection();
			connection.setRequestMethod(method);
			
			// Credentials are joined as "clientId:clientSecret"; NO_WRAP keeps a newline out of
			// the header value.
			String authorization = INSTANCE.config.clientId + ":" + INSTANCE.config.clientSecret;
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authorization.getBytes("UTF-8"), Base64.NO_WRAP));

			if (content != null) {
				// setDoOutput must precede connect; null content sends no body.
				connection.setDoOutput(true);
			}
			connection.setRequestProperty("Content-Type", contentType);
			connection.connect();
			if (content != null) {
				OutputStream outputStream = connection.getOutputStream();
				try {
					outputStream.write(content.getBytes());
				} finally {
					try { outputStream.close(); } catch (IOException e) {}
				}
			}
			// E.g. "200: " followed by the body lines joined without newlines; for error statuses
			// getInputStream throws and the catch text replaces it.
			lastResponse = connection.getResponseCode() + ": ";
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			lastResponse += builder.toString();
			reader.close();
			// Only 200 counts, so a 201 or 204 returns false.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return true;
			}

			return false;
		} catch (MalformedURLException e) {
			lastResponse = "An error (MalformedURLException) occurred while connecting to the Push back-end; " + e.getMessage();
			return false;
		} catch (ProtocolException e) {
			lastResponse = "An error (ProtocolException) occurred while connecting to the Push back-end; " + e.getMessage();
			return false;
		} catch (IOException e) {
			lastResponse = "An error (IOException) occurred while connecting to the Push back-end; " + e.getMessage();
			return false;
		} catch (Exception ex) {
			lastResponse = "An error (Exception) occurred while connecting to the Push back-end; " + ex.getMessage();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}			
	}
}
