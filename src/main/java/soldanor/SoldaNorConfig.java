/*
 * Carries the caller-set settings for the push client; validate finalizes baseUrl and reports
 * whether every required field is set.
 */
package soldanor;

import android.app.Activity;

public class SoldaNorConfig {
	public Activity activity;
	public String projectId;
	public String clientId;
	public String clientSecret;
	public String baseUrl = "https://api.push.example/";
	public String serviceName;
	public SoldaNorCallback listener;
	
	protected boolean validate() {
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		
		// Appended once, so configuring again with the same config keeps the URL.
		if (!baseUrl.endsWith("push/1/")) {
			baseUrl += "push/1/";
		}

		boolean configured = activity != null &&
				listener != null &&
				projectId != null &&
				clientSecret != null &&
				clientId != null &&
				serviceName != null;

		
		return configured;
	}
}
