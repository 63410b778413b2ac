package us.zoom.proguard;

import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMMessageItem;

/** Whether a message's file may leave its chat. */
public final class FileSharingHelper {
    private FileSharingHelper() {
    }

    /** Restricted without a messenger, or when an admin restricted the message's session. */
    public static boolean isRestricted(MMMessageItem item) {
        ZoomMessenger zm = IMMessengerInst.getInstance().getZoomMessenger();
        return zm == null || item == null || zm.restrictedSessions.contains(item.sessionId);
    }
}
