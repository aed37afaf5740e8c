/*
 * Derives a per-installation client token and keeps it in default shared preferences under
 * soldanor_acit, with a static copy so later calls skip the preference read. getToken returns the
 * cached value; otherwise loadToken returns the stored string or calls generateToken, which
 * MD5-hashes the device id and app label (or a random UUID-shaped string), saves the result and
 * returns it. Every path reaches the application context through
 * SoldaNor.INSTANCE.config.activity.
 */
package soldanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/*package*/ class AcitProvider {
	/**
	 * Assigned only in getToken, so a later change to the stored preference is not seen by this
	 * process.
	 */
	private static String cachedToken = null;
	
	/**
	 * The first call needs SoldaNor.INSTANCE.config.activity set, because loadToken reads
	 * preferences through it.
	 */
	protected static String getToken() {
		if (cachedToken == null) {
			cachedToken = loadToken();
		}
		
		return cachedToken;
	}
	
	private static String loadToken() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SoldaNor.INSTANCE.config.activity.getApplicationContext());
		// Checking contains, not a null default, means generation and its write happen only when
		// the key is absent.
		return prefs.contains("soldanor_acit") ? prefs.getString("soldanor_acit", null) : generateToken();
	}

	/**
	 * Produces a 32-char lowercase hex MD5 of "androidId:appLabel", or of a random UUID when
	 * either part is null, and stores it under soldanor_acit.
	 */
	private static String generateToken() {
		String androidId = getDeviceId();
		String appLabel = getAppLabel();
		String initialToken;
		// getAppLabel returns an empty string rather than null, so only a null device id selects
		// the random seed.
		if (androidId == null || appLabel == null) {
			initialToken = generateUuid();
		} else {
			initialToken = androidId + ":" + appLabel;
		}

		// Kept when the MD5 lookup throws, so the saved value is then the raw device id.
		String actualToken = androidId;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(initialToken.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer sb = new StringBuffer(messageDigest.length << 1);
			for (int i = 0; i < messageDigest.length; i ++) {
				sb.append(toHex2(messageDigest[i]));
			}
			actualToken = sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			Log.e("ACITProvider", "An error has occurred while creating an ACIT (Application Client Instance Token): " + ex.getMessage());
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SoldaNor.INSTANCE.config.activity.getApplicationContext());
		// commit writes synchronously, so the next loadToken finds the key and reuses this token.
		prefs.edit().putString("soldanor_acit", actualToken).commit();
		return actualToken;
	}
	
	/**
	 * Pairs the 16 random bytes into 16-bit values for toHex4, giving 8-4-4-4-12 lowercase hex
	 * groups.
	 */
	private synchronized static String generateUuid()
	{
		Random rng = new Random();
        byte bytes[] = new byte[16];
        rng.nextBytes(bytes);
        // Keeps the low nibble and forces the high one to 4, e.g. 0xA7 becomes 0x47.
        bytes[6] = (byte) ((bytes[6] & 0x0F) | 0x40); // Version
        // E.g. 0xE5 & 0x3F = 0x25, | 0x80 = 0xA5, so the top two bits are 10.
        bytes[8] = (byte) ((bytes[8] & 0x3F) | 0x80); // Variant

        String id = "";
        id += toHex4(((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        id += toHex4(((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF));
        id += "-";
        id += toHex4(((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF));
        id += "-";
        id += toHex4(((bytes[6] & 0xFF) << 8) | (bytes[7] & 0xFF));
        id += "-";
        id += toHex4(((bytes[8] & 0xFF) << 8) | (bytes[9] & 0xFF));
        id += "-";
        id += toHex4(((bytes[10] & 0xFF) << 8) | (bytes[11] & 0xFF));
        id += toHex4(((bytes[12] & 0xFF) << 8 | (bytes[13] & 0xFF)));
        id += toHex4(((bytes[14] & 0xFF) << 8) | (bytes[15] & 0xFF));
        return id;
	}
	
    /**
     * Masks to 16 bits and left-pads to four chars: 0xA3 gives "a3", copied into the last two
     * slots as "00a3".
     */
    private static String toHex4(int i) {
        String r = Integer.toHexString(i & 0xFFFF);
        int len = r.length();
        if (len < 4) {
            char[] zeros = {'0', '0', '0', '0'};
            System.arraycopy(r.toCharArray(), 0, zeros, 4 - len, len);
            r = new String(zeros);
        }
        return r;
    }
    
    /**
     * & 0xFF turns a negative byte such as -1 into 255, giving "ff"; 5 is padded to "05".
     */
    private static String toHex2(byte i) {
        String r = Integer.toHexString(i & 0xFF);
        int len = r.length();
        if (len < 2) {
            char[] zeros = {'0', '0'};
            System.arraycopy(r.toCharArray(), 0, zeros, 2 - len, len);
            r = new String(zeros);
        }
        return r;
    }
	
	/**
	 * Returns null only when there is no application context.
	 */
	private static String getDeviceId() {
		Context context = SoldaNor.INSTANCE.config.activity.getApplicationContext();
		if (context != null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			if ("9774d56d682e549c".equals(androidId)) { // Shared ANDROID_ID value, fall back to the Wi-Fi MAC address
				WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				androidId = wm.getConnectionInfo().getMacAddress();
			}
			
			return androidId;
		}
		
		return null;
	}
	
	/**
	 * A NameNotFoundException leaves applicationInfo null, so the result is an empty string.
	 */
	private static String getAppLabel() {
		PackageManager packageManager = SoldaNor.INSTANCE.config.activity.getApplicationContext().getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(SoldaNor.INSTANCE.config.activity.getApplicationContext().getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
	}
}
