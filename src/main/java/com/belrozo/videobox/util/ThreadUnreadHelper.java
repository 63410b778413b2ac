package com.belrozo.videobox.util;

import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.ptapp.mm.ZoomChatSession;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMMessageItem;

import java.util.ArrayList;
import java.util.List;

import us.zoom.proguard.MessengerInst;

/**
 * Per-thread unread and @mention state of one session, computed from the session's messages. Unread replies are
 * other people's replies newer than the session's read time, taken at the first query after creation or
 * {@link #clear()}. A reply mentions me with "@" + my screen name, or everyone with "@all".
 */
public class ThreadUnreadHelper {
    protected final String sessionId;
    private final MessengerInst inst;
    private long readTime = -1;

    public ThreadUnreadHelper(String sessionId, MessengerInst inst) {
        this.sessionId = sessionId;
        this.inst = inst;
    }

    /** Redraws whatever shows calls; nothing to redraw here. */
    public void refreshCallStatus() {
    }

    /** Forgets the read time so the next query takes it afresh. */
    public void clear() {
        readTime = -1;
    }

    /** Ids of the thread's unread replies that mention me by name (atMe) or everyone (!atMe). */
    public List<String> getAtAllOrAtMeMsgIds(String threadId, boolean atMe) {
        List<String> ids = new ArrayList<>();
        String me = myMention();
        for (MMMessageItem m : unreadReplies(threadId)) {
            if (atMe ? me != null && text(m).contains(me) : text(m).contains("@all")) {
                ids.add(m.messageId);
            }
        }
        return ids;
    }

    /** Ids of the thread's unread replies that mention me, by name or through "@all". */
    public List<String> getAtMsgIds(String threadId) {
        List<String> ids = new ArrayList<>();
        String me = myMention();
        for (MMMessageItem m : unreadReplies(threadId)) {
            if (text(m).contains("@all") || me != null && text(m).contains(me)) {
                ids.add(m.messageId);
            }
        }
        return ids;
    }

    /** Ids of the thread's messages (root and replies) I marked unread. */
    public List<String> getMarkUnreadMsgs(String threadId) {
        List<String> ids = new ArrayList<>();
        ZoomMessenger zm = inst.getZoomMessenger();
        ZoomChatSession s = session();
        if (s != null && threadId != null) {
            for (MMMessageItem m : s.getMessages()) {
                if (threadId.equals(m.threadId) && zm.markedUnreadMsgIds.contains(m.messageId)) {
                    ids.add(m.messageId);
                }
            }
        }
        return ids;
    }

    /** Read time and unread reply count of the thread whose root has this server time, or null. */
    public ThreadReadInfo getReadInfo(long serverTime) {
        ZoomChatSession s = session();
        if (s != null) {
            for (MMMessageItem m : s.getMessages()) {
                if (m.isThread && m.serverSideTime == serverTime) {
                    return new ThreadReadInfo(readTime(s), unreadReplies(m.threadId).size());
                }
            }
        }
        return null;
    }

    private ZoomChatSession session() {
        ZoomMessenger zm = inst.getZoomMessenger();
        return zm == null || sessionId == null ? null : zm.findSessionById(sessionId);
    }

    private long readTime(ZoomChatSession s) {
        if (readTime < 0) {
            readTime = s.getReadedMsgTime();
        }
        return readTime;
    }

    private List<MMMessageItem> unreadReplies(String threadId) {
        List<MMMessageItem> replies = new ArrayList<>();
        ZoomChatSession s = session();
        if (s != null && threadId != null) {
            long t = readTime(s);
            for (MMMessageItem m : s.getMessages()) {
                if (threadId.equals(m.threadId) && !m.isThread && !m.isSentByMe() && m.serverSideTime > t) {
                    replies.add(m);
                }
            }
        }
        return replies;
    }

    private String myMention() {
        ZoomMessenger zm = inst.getZoomMessenger();
        ZoomBuddy me = zm == null ? null : zm.getMyself();
        String name = me == null ? null : me.getScreenName();
        return name == null || name.isEmpty() ? null : "@" + name;
    }

    private static String text(MMMessageItem m) {
        return m.message == null ? "" : m.message.toString();
    }

    /** Where a thread was read up to (server time, ms) and how many replies came after. */
    public static class ThreadReadInfo {
        public long readTime;
        private final int unreadCount;

        public ThreadReadInfo(long readTime, int unreadCount) {
            this.readTime = readTime;
            this.unreadCount = unreadCount;
        }

        public int getUnreadCount() {
            return unreadCount;
        }
    }
}
