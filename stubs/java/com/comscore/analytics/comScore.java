/*
 * Stand-in for the comScore analytics library, which no registry serves: it keeps the app context
 * and the labels, and logs each view and hidden measurement with the labels merged in.
 */
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class comScore {
    private static final String TAG = "comScore";
    private static final Map<String, String> labels = new HashMap<String, String>();
    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void setLabel(String name, String value) {
        labels.put(name, value);
    }

    public static void view(HashMap<String, String> params) {
        Log.i(TAG, "view " + merged(params));
    }

    public static void hidden(HashMap<String, String> params) {
        Log.i(TAG, "hidden " + merged(params));
    }

    public static void onEnterForeground() {
        Log.i(TAG, "enter foreground of " + (appContext != null ? appContext.getPackageName() : null));
    }

    public static void onExitForeground() {
        Log.i(TAG, "exit foreground");
    }

    private static Map<String, String> merged(Map<String, String> params) {
        Map<String, String> measurement = new HashMap<String, String>(labels);
        measurement.putAll(params);
        return measurement;
    }
}
