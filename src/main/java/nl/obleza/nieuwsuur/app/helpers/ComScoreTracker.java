/*
 * Wraps the comScore analytics library in static helpers. init passes the app context and sets the
 * fixed labels. The send methods turn a flat varargs list of alternating keys and values into a
 * map and log it before reporting it as a hidden event or a view. The foreground methods forward
 * app lifecycle changes to the library.
 */
package nl.obleza.nieuwsuur.app.helpers;

import android.content.Context;
import android.util.Log;

import com.comscore.analytics.comScore;

import java.util.HashMap;

import app.util.Logs;

public abstract class ComScoreTracker {

	public static void init(Context context) {

		comScore.setAppContext(context);

        comScore.setLabel("ns_site", "YOUR_COMSCORE_SITE"); // Vast
        comScore.setLabel("potag1", "nieuwsuur"); // Program id
        comScore.setLabel("potag2", "nieuwsuur"); // References
        comScore.setLabel("potag3", "samenwerking"); // Studio
        comScore.setLabel("potag4", "studio"); // Studio (vast)
        comScore.setLabel("potag5", "programma"); // Vast
        comScore.setLabel("potag6", "video"); // Vast
        comScore.setLabel("potag7", "npo2"); // Vast (server)
        comScore.setLabel("potag8", "app"); // Vast (String: “App”)
        comScore.setLabel("potag9", "app"); // Vast (String: “App”)
	}

    public static void sendHidden(String... args) {

        // Arguments alternate key, value, key, value. An odd count would leave a key without a
        // value: ("name", "x", "potag7") throws here. If a key appears twice, its later value
        // replaces the earlier one in the map.
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("List size should contain key value pairs!");
        }

        HashMap<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < args.length; i += 2) {
            params.put(args[i], args[i + 1]);
        }

        sendHiddenMap(params);
    }

    private static void sendHiddenMap(HashMap<String, String> params) {
        Log.i("ComScore", "hidden: " + params.toString());
        comScore.hidden(params);
    }

    public static void sendView(String... args) {

        // Same pairing rule as sendHidden: an odd number of arguments is rejected before anything
        // is sent.
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("List size should contain key value pairs!");
        }

        HashMap<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < args.length; i += 2) {
            params.put(args[i], args[i + 1]);
        }

        sendViewMap(params);
    }

    private static void sendViewMap(HashMap<String, String> params) {
        Log.i("ComScore", "view: " + params.toString());
        comScore.view(params);
    }

    public static void enterForeground() {
        // A SecurityException from the library is logged rather than thrown, so the caller's
        // lifecycle callback carries on.
        try { comScore.onEnterForeground(); } catch (SecurityException e) { Logs.errorStack(e); }
    }

    public static void exitForeground() {
        comScore.onExitForeground();
    }
}
