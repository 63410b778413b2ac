// Stand-in for the messaging engine (native library and server): thread follow state and message reactions.
package com.belrozo.videobox.ptapp;

import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMMessageItem;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import us.zoom.proguard.ReactionEmoji;

public class ThreadDataProvider {
    private final ZoomMessenger messenger;
    private final Set<String> followedThreads = new HashSet<>();

    public ThreadDataProvider(ZoomMessenger messenger) {
        this.messenger = messenger;
    }

    public boolean isThreadFollowed(String sessionId, String threadId) {
        return followedThreads.contains(sessionId + "/" + threadId);
    }

    public void setThreadFollowed(String sessionId, String threadId, boolean followed) {
        if (followed) {
            followedThreads.add(sessionId + "/" + threadId);
        } else {
            followedThreads.remove(sessionId + "/" + threadId);
        }
    }

    /** The emoji's code points in hex, joined by '-' (e.g. "1f44d"). */
    public String getEmojiStrKey(String emoji) {
        StringBuilder key = new StringBuilder();
        if (emoji != null) {
            emoji.codePoints().forEach(cp -> key.append(key.length() == 0 ? "" : "-").append(Integer.toHexString(cp)));
        }
        return key.toString();
    }

    /** Adds my reaction; returns the request id, or null when the message is unknown, locked or already has it. */
    public String addEmojiForMessage(String sessionId, String msgId, String emojiKey, String extra) {
        MMMessageItem item = messenger.findMessage(sessionId, msgId);
        if (item == null || item.isReactionLocked() || emojiKey == null || emojiKey.isEmpty()) {
            return null;
        }
        ReactionEmoji reaction = findReaction(item, emojiKey);
        if (reaction == null) {
            reaction = new ReactionEmoji(emojiFromKey(emojiKey));
            item.reactions.add(reaction);
        } else if (reaction.mine) {
            return null;
        }
        reaction.mine = true;
        reaction.count++;
        return UUID.randomUUID().toString();
    }

    /** Removes my reaction; returns the request id, or null when the message is unknown, locked or lacks it. */
    public String removeEmojiForMessage(String sessionId, String msgId, String emojiKey, String extra) {
        MMMessageItem item = messenger.findMessage(sessionId, msgId);
        ReactionEmoji reaction = item == null || item.isReactionLocked() ? null : findReaction(item, emojiKey);
        if (reaction == null || !reaction.mine) {
            return null;
        }
        reaction.mine = false;
        if (--reaction.count <= 0) {
            item.reactions.remove(reaction);
        }
        return UUID.randomUUID().toString();
    }

    private ReactionEmoji findReaction(MMMessageItem item, String emojiKey) {
        for (ReactionEmoji r : item.reactions) {
            if (getEmojiStrKey(r.getEmoji()).equals(emojiKey)) {
                return r;
            }
        }
        return null;
    }

    private static String emojiFromKey(String key) {
        StringBuilder emoji = new StringBuilder();
        for (String cp : key.split("-")) {
            emoji.appendCodePoint(Integer.parseInt(cp, 16));
        }
        return emoji.toString();
    }
}
