/*
 * Static accessors for push flags in the private nieuwsuur_prefs file, always opened through the
 * application context. Two independent keys are kept: push_active, which reads false when absent,
 * and amazon_push_enabled, which reads true when absent.
 */
package nl.obleza.nieuwsuur.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PushPreferences {

	private static final String SHARED_PREFS_NAME = "nieuwsuur_prefs";
	
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static final String SHARED_PREFS_PUSH_ACTIVE = "push_active";
	
	/**
	 * contains tells a stored false apart from no value, which isPushActive cannot do because both
	 * read as false.
	 */
	public static boolean hasPushState(Context context) {
		return getPrefs(context.getApplicationContext()).contains(SHARED_PREFS_PUSH_ACTIVE);
	}
	
	public static void clearPushActive(Context context) {
		getPrefs(context.getApplicationContext()).edit().remove(SHARED_PREFS_PUSH_ACTIVE).commit();
	}
	
	public static boolean isPushActive(Context context) {
		return getPrefs(context.getApplicationContext()).getBoolean(SHARED_PREFS_PUSH_ACTIVE, false);
	}

	private static final String SHARED_PREFS_AMAZON_PUSH_ENABLED = "amazon_push_enabled";

	public static boolean isAmazonPushEnabled(Context context) {
		return getPrefs(context.getApplicationContext()).getBoolean(SHARED_PREFS_AMAZON_PUSH_ENABLED, true);
	}

    public static void setAmazonPushEnabled(Context context, boolean isOn) {
		// commit writes synchronously, unlike apply, so the flag is saved before this method
		// returns.
		getPrefs(context.getApplicationContext()).edit().putBoolean(SHARED_PREFS_AMAZON_PUSH_ENABLED, isOn).commit();
	}
}
