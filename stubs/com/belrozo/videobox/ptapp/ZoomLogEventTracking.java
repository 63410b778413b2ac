// Stand-in for the messaging engine (native library and server): its telemetry, which records nothing here.
package com.belrozo.videobox.ptapp;

import us.zoom.proguard.MessengerInst;

public final class ZoomLogEventTracking {
    private ZoomLogEventTracking() {
    }

    public static void eventTrackChatSearch(String sessionId, MessengerInst inst) {
    }

    public static void eventTrackChatHeaderVideoCall(String sessionId, MessengerInst inst) {
    }

    public static void eventTrackChatHeaderAudioCall(boolean isGroup) {
    }
}
