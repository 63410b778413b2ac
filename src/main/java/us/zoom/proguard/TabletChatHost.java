package us.zoom.proguard;

/** Marks a chat screen hosted in a tablet layout, where threads open in the host's manager. */
public interface TabletChatHost {
}
