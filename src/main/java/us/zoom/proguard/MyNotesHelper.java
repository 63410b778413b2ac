package us.zoom.proguard;

import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

/** "My notes" is the chat with myself: its session id is my own jid. */
public final class MyNotesHelper {
    private MyNotesHelper() {
    }

    public static boolean isMyNotesSession(String sessionId, MessengerInst inst) {
        ZoomMessenger zm = inst == null ? null : inst.getZoomMessenger();
        ZoomBuddy me = zm == null ? null : zm.getMyself();
        return me != null && sessionId != null && sessionId.equals(me.getJid());
    }
}
