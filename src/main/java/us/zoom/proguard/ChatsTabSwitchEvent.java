package us.zoom.proguard;

/** EventBus event: switch to this chats tab. */
public class ChatsTabSwitchEvent {
    public final int tabIndex;

    public ChatsTabSwitchEvent(int tabIndex) {
        this.tabIndex = tabIndex;
    }
}
