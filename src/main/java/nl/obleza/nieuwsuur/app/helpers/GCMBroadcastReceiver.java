package nl.obleza.nieuwsuur.app.helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Logs;

/**
 * Broadcast receiver for GCM messages.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Hands the intent to GCMIntentService under a wake lock so the device stays awake until the
	 * service has handled it.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		Logs.debug("push received");
		// Explicitly specify that GCMIntentService will handle the intent.
		GCMIntentService.startWithWakeLock(context, intent);
		setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
	}
}
