/*
 * Reads and writes the GCM preference file: getStoredVersion returns the recorded app version, or
 * an empty string when none is stored, and clearRegistration blanks the registration entry.
 */
package soldanor;

import android.content.Context;
import android.content.SharedPreferences;

/*package*/ class GcmPrefs {
	
	private static final String SHARED_PREFERENCES = "com.google.android.gcm";
	private static final String DM_REGISTRATION = "dm_registration";
	
	private static final String APPLICATION_VERSION_KEY = "applicationVersion";
	
	static String getStoredVersion(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getString(APPLICATION_VERSION_KEY, "");
	}	
	
    /**
     * Stores an empty string rather than removing the key, and commits synchronously.
     */
    static void clearRegistration(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(DM_REGISTRATION, "");
        editor.commit();
    }
	
	
}
