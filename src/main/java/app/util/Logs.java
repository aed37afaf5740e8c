package app.util;

import android.util.Log;

/**
 * Static logging onto android.util.Log under one tag. A message is run through String.format only
 * when arguments are given, so a lone message may hold '%'.
 */
public class Logs {
    private static final String TAG = "Nieuwsuur";

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void verbose(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void errorStack(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void debugThrowable(Throwable throwable, String message, Object... args) {
        Log.d(TAG, format(message, args), throwable);
    }
}
