package com.belrozo.videobox.view.mm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.zoom.proguard.ReactionEmoji;

/**
 * One message. messageState: 1 text command, 2/3 sent, 4 failed, 6 app command, 7 E2E. Times are server times
 * in ms. The answers below are computed from the fields.
 */
public class MMMessageItem {
    public String sessionId;
    public String messageId;
    public String threadId;
    public String deepLinkMessageId;
    /** Sender; fromMe when I sent it. */
    public String fromJid;
    public boolean fromMe;
    public long serverSideTime;
    public int messageState;
    public int messageType;
    public int specialFlags;
    public CharSequence message;
    public String localFilePath;
    public String previewPath;
    public String fileName;
    public String chatAppContextId;
    public boolean isE2E;
    public boolean highlighted;
    public boolean isThread;
    public boolean isUnsupportedMessage;
    public boolean isNotExistThread;
    public boolean isDeletedThread;
    public boolean isFileDownloaded;
    public boolean isReplyAllowed;
    public boolean reactionLocked;
    /** Reactions on this message, changed by the engine. */
    public final List<ReactionEmoji> reactions = new ArrayList<>();

    public boolean isSentByMe() {
        return fromMe;
    }

    /** My own message in that session. */
    public boolean canDelete(String sessionId) {
        return fromMe && sessionId != null && sessionId.equals(this.sessionId);
    }

    /** A supported message carrying a file. */
    public boolean canShare() {
        return !isUnsupportedMessage && (notEmpty(fileName) || notEmpty(localFilePath));
    }

    /** A recorded voice (types 2/3) or video (56/57) message. */
    public boolean isRecordedMessage() {
        return messageType == 2 || messageType == 3 || messageType == 56 || messageType == 57;
    }

    /** An animated (GIF) image, which can be saved as an emoji. */
    public boolean isSavableEmoji() {
        boolean image = messageType == 4 || messageType == 5 || messageType == 27 || messageType == 28;
        return image && fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".gif");
    }

    /** A row that stands for a message not loaded, so without an id. */
    public boolean isPlaceholder() {
        return !notEmpty(messageId);
    }

    /** My own supported message with text. */
    public boolean isEditable() {
        return fromMe && !isUnsupportedMessage && message != null && message.length() > 0;
    }

    public boolean isReactionLocked() {
        return reactionLocked;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
