package us.zoom.proguard;

/** Chat option of the IM messenger. */
public final class IMChatOptionProvider {
    private IMChatOptionProvider() {
    }

    public static ChatOption getChatOption() {
        return new ChatOption(IMMessengerInst.getInstance());
    }
}
