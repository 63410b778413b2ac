package us.zoom.proguard;

/** Page marker: its class name tags the IM threads screen. */
public final class IMThreadsPage {
    private IMThreadsPage() {
    }
}
