package us.zoom.proguard;

import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

/** Whether chat can be used now, read live from a messenger. */
public class ChatOption {
    private final MessengerInst inst;

    public ChatOption(MessengerInst inst) {
        this.inst = inst;
    }

    /** Chat is usable when the messenger exists and its chat option is not 2 (offline). */
    public boolean isChatEnable() {
        ZoomMessenger zm = inst.getZoomMessenger();
        return zm != null && zm.imChatGetOption() != 2;
    }
}
