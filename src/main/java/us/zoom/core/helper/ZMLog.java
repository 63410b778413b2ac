/*
 * Forwards each call unchanged to the android.util.Log method of the same level, so Log's own tag
 * and message rules apply.
 */
package us.zoom.core.helper;

import android.util.Log;

/** Static logging front over android.util.Log. */
public final class ZMLog {
    private ZMLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
