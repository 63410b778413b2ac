package us.zoom.proguard;

/** Navigation context of the instant-messaging chat. */
public final class IMNavContext extends NavContext {
    private static final IMNavContext INSTANCE = new IMNavContext();

    private IMNavContext() {
    }

    public static IMNavContext getInstance() {
        return INSTANCE;
    }
}
