/*
 * Stand-in for the Crashlytics crash reporter, which no registry serves: it logs what would be
 * reported.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
