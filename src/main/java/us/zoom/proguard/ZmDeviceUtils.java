package us.zoom.proguard;

import android.content.Context;

/** Device class checks. */
public final class ZmDeviceUtils {
    private ZmDeviceUtils() {
    }

    /** A tablet is a device whose smallest screen width is at least 600dp. */
    public static boolean isTablet(Context context) {
        return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
