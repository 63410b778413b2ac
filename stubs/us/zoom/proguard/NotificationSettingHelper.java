// Stand-in for the messaging engine (native library and server): access to the notification settings.
package us.zoom.proguard;

import com.belrozo.videobox.ptapp.mm.NotificationSettingMgr;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

public final class NotificationSettingHelper {
    private NotificationSettingHelper() {
    }

    /** The messenger's settings, or null without a messenger. */
    public static NotificationSettingMgr getNotificationSettingMgr() {
        ZoomMessenger m = IMMessengerInst.getInstance().getZoomMessenger();
        return m == null ? null : m.getNotificationSettingMgr();
    }
}
