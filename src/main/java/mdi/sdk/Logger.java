package mdi.sdk;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log under one tag.
 */
public class Logger {
    /**
     * One tag for all levels lets a single log filter show every SDK message.
     */
    private static final String TAG = "MdiSdk";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void logException(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
