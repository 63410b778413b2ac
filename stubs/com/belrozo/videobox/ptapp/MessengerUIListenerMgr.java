// Stand-in for the messaging engine (native library and server): the messenger's UI-side state, here its connection.
package com.belrozo.videobox.ptapp;

import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

import us.zoom.proguard.MessengerInst;

public class MessengerUIListenerMgr {
    private final MessengerInst inst;

    public MessengerUIListenerMgr(MessengerInst inst) {
        this.inst = inst;
    }

    /** -1 unknown (no messenger), 0 offline, 1 online, 2 connecting. */
    public int getConnectionStatus() {
        ZoomMessenger m = inst.getZoomMessenger();
        return m == null ? -1 : m.connectionStatus;
    }
}
