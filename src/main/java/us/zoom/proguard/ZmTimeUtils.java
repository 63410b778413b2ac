package us.zoom.proguard;

import android.content.Context;
import android.text.format.DateUtils;

/** Time formatting. */
public final class ZmTimeUtils {
    private ZmTimeUtils() {
    }

    /** Formats start and end (ms) as one range with date and time, e.g. "Mar 3, 10:00 – 11:00 AM". */
    public static CharSequence formatTimeRange(Context context, long startMs, long endMs) {
        return DateUtils.formatDateRange(context, startMs, endMs,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
