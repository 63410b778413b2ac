/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package us.zoom.proguard;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Logger";

    private Logger() {
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
