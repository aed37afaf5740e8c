/*
 * Handles GCM intents on the IntentService worker thread while a shared partial wake lock keeps
 * the CPU awake. startWithWakeLock acquires the lock before starting the service, and
 * onHandleIntent releases it when done, so each start pairs with one handled intent. Registration
 * intents update the GCM id stored in the default shared preferences. A message intent is dropped
 * when push is disabled, when it has no payload or title, or when its title repeats the last one.
 * Otherwise it becomes a notification that opens either the main screen or one news item.
 */
package nl.obleza.nieuwsuur.app.helpers;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.gson.JsonObject;

import java.text.NumberFormat;
import java.text.ParseException;

import app.util.Logs;
import nl.obleza.nieuwsuur.app.MainActivity;
import nl.obleza.nieuwsuur.app.R;
import nl.obleza.nieuwsuur.app.WebActivity;
import nl.obleza.nieuwsuur.app.WebFragment;
import nl.obleza.nieuwsuur.app.prefs.PushPreferences;

public class GCMIntentService extends IntentService {

	/**
	 * One lock is created and shared by all starts; each acquire must be matched by a release in
	 * onHandleIntent.
	 */
	private static PowerManager.WakeLock wakeLock;

	/**
	 * The class object serves as the monitor for creating and releasing the wake lock.
	 */
	private static final Object lock = GCMIntentService.class;
	
	/**
	 * Set to a SystemNotifier when the first message is shown, then reused for all later messages.
	 */
	private static Notifier notifier;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	public static void startWithWakeLock(Context context, Intent intent) {
		synchronized (lock) {
			if (wakeLock == null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gcm_wakelock");
			}
		}
		// The lock is acquired before startService so the device cannot sleep between the
		// broadcast and the service handling the intent.
		wakeLock.acquire();
		intent.setClassName(context, GCMIntentService.class.getName());
		context.startService(intent);
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		// The finally block releases the lock even when handling throws, balancing the acquire in
		// startWithWakeLock.
		try {
			String action = intent.getAction();
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(intent);
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				handleMessage(intent);
			}
		} finally {
			synchronized (lock) {
				wakeLock.release();
			}
		}
	}

	/**
	 * One intent can carry several of these extras; each one present is handled on its own, in the
	 * order below.
	 */
	private void handleRegistration(final Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = null;
		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();
		}

		// registration succeeded
		if (registrationId != null) {
			if (editor != null) {
				editor.putString("gcm_id", registrationId);
				editor.commit();
			}
			onRegistered(registrationId);
		}
		// unregistration succeeded
		if (unregistered != null) {
			if (sharedPreferences != null) {
				// Reads the id being removed so it can be logged; it is an empty string when none
				// was stored.
				registrationId = sharedPreferences.getString("gcm_id", "");
				if (editor != null) {
					editor.remove("gcm_id");
					editor.commit();
				}
			}
			onUnregistered(registrationId);
		}
		// SERVICE_NOT_AVAILABLE is ignored here; any other error is logged and passed to onError.
		if (error != null && !"SERVICE_NOT_AVAILABLE".equals(error)) {
			Logs.error("GCMIntentService - Received error: " + error);
			onError(getBaseContext(), error);
		}
	}

	private void handleMessage(Intent intent) {
		Logs.verbose("handle message");
		// isAmazonPushEnabled defaults to true, so pushes are shown until push has been explicitly
		// switched off.
		if (!PushPreferences.isAmazonPushEnabled(this)) {
			Logs.error("ignore push, not active");
			return;
		}
		
		String payloadText = intent.getStringExtra("payload");
		Logs.verbose(payloadText);
		if (payloadText == null) {
			Logs.error("no push payload");
			return;
		}

		// A payload that is not a JSON object leaves alert and custom null, and the title check
		// below then rejects it.
		PushPayload payload = new PushPayload(payloadText);
		String title = payload.getAlert();
		String custom = payload.getCustom();
		
		if (title == null || title.length() == 0) {
			Logs.error("no push title");
			return;
		}
		
		Context context = getBaseContext();

		// Only the single last title is compared, so a title that comes back after a different one
		// is shown again.
		if (isDuplicatePush(title, context)) {
			Logs.error("has already received push");
			return;
		}
		
		Intent contentIntent = new Intent(this, MainActivity.class);
		contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		long newsId;
		String itemId = null;

		if (custom != null && custom.length() > 0) {
			// custom parsing
			String fakeUrl = "http://news.example/push.html" + custom;
			Uri uri = Uri.parse(fakeUrl);
			itemId = uri.getQueryParameter("id");

			if (itemId != null) {
				try {
					// NumberFormat reads the leading number, so "123" gives 123. If parsing fails,
					// the MainActivity intent is kept. setAction(itemId) makes each item's intent
					// differ.
					newsId = NumberFormat.getInstance().parse(itemId).longValue();
					contentIntent = new Intent(this, WebActivity.class);
					contentIntent.putExtra("content_type", WebFragment.ContentType.NEWS_ITEM);
					contentIntent.putExtra("item_id", newsId);
					contentIntent.setAction(itemId);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notify_icon)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon_large))
				.setContentTitle(title)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setTicker(title);

		// From GINGERBREAD on, the custom push_notification layout, which shows only the title,
		// replaces the default content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			String packageName = getPackageName();
			RemoteViews remoteViews = new RemoteViews(packageName, R.layout.push_notification);
			remoteViews.setTextViewText(R.id.title, title);
			builder.setContent(remoteViews);
		}
		
		if (notifier == null) {
			notifier = new SystemNotifier(this);
		}

		// With the fixed id 0, each new push replaces the previous notification instead of adding
		// another.
		notifier.show(0 /* id */, builder, contentIntent);
	}
	
	/**
	 * The title is stored as the last one received only when it is new, so a duplicate leaves the
	 * stored state unchanged.
	 */
	private boolean isDuplicatePush(String title, Context context) {
		boolean dupe = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String lastPush = prefs.getString("last-push-received", null);
		if (title.equals(lastPush)) {
			Logs.debug("Already received push message %s", title);
			dupe = true;
		} else {
			prefs.edit().putString("last-push-received", title).apply();
		}
		return dupe;
	}

	/**
	 * The title comes from aps.alert and the link data from the top-level custom string; missing
	 * or wrongly typed fields stay null.
	 */
	private class PushPayload {
		private PushAps aps;
		private String custom;
		
		private PushPayload(String payload) {
			JsonObject json = JsonUtils.parseJson(payload);
			if (json != null) {
				aps = new PushAps(JsonUtils.getObjectField(json, "aps"));
				custom = JsonUtils.getStringField(json, "custom");
			}
		}
		
		public String getCustom() {
			return custom;
		}
		
		public String getAlert() {
			return aps == null ? null : aps.alert;
		}
		
		private class PushAps {
			private String alert;
			
			private PushAps(JsonObject json) {
				if (json != null) {
					alert = JsonUtils.getStringField(json, "alert");				
				}
			}
		}
	}

	protected void onRegistered(String registrationId) {
		Logs.debug("Registered for GCM with Id:" + registrationId);
	}

	protected void onUnregistered(String registrationId) {
		Logs.debug("Unregistered for GCM with Id:" + registrationId);
	}

	protected void onError(Context context, String errorId) {
		Logs.error("GCM error:" + errorId);
	}
}
