package us.zoom.proguard;

import com.belrozo.videobox.view.mm.MMMessageItem;

/** Whether a message can take reactions. */
public final class ReactionHelper {
    private ReactionHelper() {
    }

    /** Only delivered (id and server time), supported messages that are not failed or commands take reactions. */
    public static boolean isReactionDisabled(MMMessageItem item) {
        return item == null || item.isPlaceholder() || item.serverSideTime == 0 || item.isUnsupportedMessage
                || item.messageState == 1 || item.messageState == 4 || item.messageState == 6;
    }
}
