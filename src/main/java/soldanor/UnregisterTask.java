/*
 * Deletes this installation's GCM address on the back end off the UI thread and reports the
 * outcome to the configured listener.
 */
package soldanor;

import android.os.AsyncTask;
import android.util.Log;

/*package*/ final class UnregisterTask extends AsyncTask<Object, Void, Void> {
	@Override
	protected Void doInBackground(Object... args) {
		String baseUrl = SoldaNor.INSTANCE.config.baseUrl;
		if (SoldaNor.INSTANCE.config.serviceName == null)
		{
			Log.e("SoldaNor", "Trying to register a preference without a service name, can't continue");
		}
		else
		{
			if (!baseUrl.endsWith("/")) {
				baseUrl += "/";
			}

			// Sends a body-less DELETE to baseUrl + serviceName + "/address/gcm/" + the token,
			// e.g. ".../push/1/svc/address/gcm/" followed by the acit.
			boolean isRemoved = SoldaNor.sendRequest(baseUrl + SoldaNor.INSTANCE.config.serviceName + "/address/gcm/" + SoldaNor.INSTANCE.acit, "DELETE", null, "text/plain");
			if (isRemoved) {
				SoldaNor.INSTANCE.config.listener.onSuccess();
			} else {
				SoldaNor.INSTANCE.config.listener.onError(SoldaNor.lastResponse);
			}
		}
		
		return null;
	}
}
