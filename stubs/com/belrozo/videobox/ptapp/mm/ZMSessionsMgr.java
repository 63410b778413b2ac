// Stand-in for the messaging engine (native library and server): the session list manager.
package com.belrozo.videobox.ptapp.mm;

import us.zoom.proguard.IMMessengerInst;

public class ZMSessionsMgr {
    private static final ZMSessionsMgr INSTANCE = new ZMSessionsMgr();

    public static ZMSessionsMgr getInstance() {
        return INSTANCE;
    }

    /** Whether the messenger has loaded the sessions' unread counts. */
    public boolean isSessionUnreadCountReady() {
        ZoomMessenger m = IMMessengerInst.getInstance().getZoomMessenger();
        return m != null && m.sessionUnreadCountReady;
    }
}
