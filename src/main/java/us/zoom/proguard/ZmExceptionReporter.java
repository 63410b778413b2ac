package us.zoom.proguard;

import android.util.Log;

/** Reports non-fatal exceptions to the log. */
public final class ZmExceptionReporter {
    private ZmExceptionReporter() {
    }

    public static void report(Throwable t) {
        Log.e("ZmExceptionReporter", "non-fatal", t);
    }
}
