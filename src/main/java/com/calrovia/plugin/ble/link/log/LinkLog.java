package com.calrovia.plugin.ble.link.log;

import android.util.Log;

/**
 * The link log. Lines below Log.INFO (levels are android.util.Log priorities) are kept and written
 * together by flush(), so bursts such as firmware chunks do not flood logcat.
 */
public final class LinkLog {
    private static final String TAG = "LinkLog";
    private static final StringBuilder pending = new StringBuilder();

    private LinkLog() { }

    public static synchronized void log(Object source, String message, int level) {
        String line = (source == null ? "" : source.getClass().getSimpleName() + ": ") + message;
        if (level >= Log.INFO) {
            flush();
            Log.println(level, TAG, line);
            return;
        }
        pending.append(line).append('\n');
        if (pending.length() > 4000) {
            flush();
        }
    }

    public static synchronized void flush() {
        if (pending.length() > 0) {
            Log.println(Log.DEBUG, TAG, pending.toString());
            pending.setLength(0);
        }
    }
}
