/*
 * Cancels a posted notification through the system notification service, which it gets from the
 * application context.
 */
package us.zoom.proguard;

import android.app.NotificationManager;
import android.content.Context;

import us.zoom.libtools.ZmBaseApplication;

/** Notification helpers. */
public final class ZmNotificationHelper {
    private ZmNotificationHelper() {
    }

    /** Cancels the notification posted with this id and tag. */
    public static void cancelNotification(int id, String tag) {
        Context context = ZmBaseApplication.getAppContext();
        // A missing context and a missing service both end in a silent no-op.
        NotificationManager nm = context == null ? null
                : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The system matches on both tag and id, so a null tag cancels only a notification
            // posted without a tag.
            nm.cancel(tag, id);
        }
    }
}
