// Stand-in for the messaging engine (native library and server): the messenger core. All chat state lives here,
// in memory; a run fills it through the adders and public fields (see IMMessengerInst.setZoomMessenger).
package com.belrozo.videobox.ptapp.mm;

import android.net.Uri;

import com.belrozo.videobox.ptapp.IMProtos;
import com.belrozo.videobox.ptapp.ThreadDataProvider;
import com.belrozo.videobox.ptapp.ZMsgProtos;
import com.belrozo.videobox.view.mm.MMMessageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import us.zoom.proguard.ChatAppShortcutParam;
import us.zoom.proguard.NewCallGenerateListenerMgr;

public class ZoomMessenger {
    private final Map<String, ZoomBuddy> buddies = new HashMap<>();
    private final Map<String, ZoomGroup> groups = new HashMap<>();
    private final Map<String, ZoomChatSession> sessions = new LinkedHashMap<>();
    private final ThreadDataProvider threadDataProvider = new ThreadDataProvider(this);
    private final ZoomMessageReminderMgr reminderMgr = new ZoomMessageReminderMgr();
    private final NotificationSettingMgr notificationSettingMgr = new NotificationSettingMgr();
    private List<String> chatAppContext;

    public String myJid;
    /** -1 unknown, 0 offline, 1 online, 2 connecting. */
    public int connectionStatus = 1;
    /** imChatOption 2: chat offline; e2eMyOption 2: E2E on; msgCopyOption 1: copy on; fileAndTextMsgOption 1: multi-forward. */
    public int imChatOption, e2eMyOption, msgCopyOption = 1, fileAndTextMsgOption = 1, unreadRequestCount;
    public boolean e2eCanEditMessage, channelAdminDeleteMsg, codeSnippetDisabled, streamConflict, anyBuddyGroupLarge,
            fileTransferDisabled, replyDisabled, recordMessageEnabled = true, richTextEnabled = true,
            pinMessageEnabled = true, sessionUnreadCountReady = true;
    public ZMsgProtos.ChatAppsMessageShortcuts chatAppShortcuts;
    public final Map<String, IMProtos.ChatClassificationInfo> classifications = new HashMap<>();
    /** Message ids that are pinned, bookmarked, or marked unread by me. */
    public final Set<String> pinnedMsgIds = new HashSet<>(), bookmarkedMsgIds = new HashSet<>(),
            markedUnreadMsgIds = new HashSet<>();
    /** Session ids restricted by an admin, where threads (replies) are still allowed, and locked for input. */
    public final Set<String> restrictedSessions = new HashSet<>(), threadAllowedSessions = new HashSet<>(),
            lockedSessions = new HashSet<>();
    public final Set<String> blockedJids = new HashSet<>(), tempPresenceJids = new HashSet<>();
    /** Image files saved as emojis. */
    public final Set<String> savedEmojis = new HashSet<>();
    public final List<Call> calls = new ArrayList<>();
    /** Chat-app shortcuts run on messages. */
    public final List<ChatAppShortcutParam> chatAppRuns = new ArrayList<>();

    public ZoomBuddy addBuddy(String jid, String screenName) {
        ZoomBuddy buddy = new ZoomBuddy(jid, screenName);
        buddies.put(jid, buddy);
        return buddy;
    }

    public ZoomGroup addGroup(String groupId, String groupName) {
        ZoomGroup group = new ZoomGroup(this, groupId, groupName);
        groups.put(groupId, group);
        return group;
    }

    public ZoomBuddy getMyself() {
        return getBuddyWithJID(myJid);
    }

    public ZoomBuddy getBuddyWithJID(String jid) {
        return buddies.get(jid);
    }

    public ZoomGroup getGroupById(String groupId) {
        return groups.get(groupId);
    }

    /** An existing session, or null. */
    public ZoomChatSession findSessionById(String sessionId) {
        return sessions.get(sessionId);
    }

    /** The message with this id in any session, or null. */
    public MMMessageItem getMessageById(String messageId) {
        for (String sessionId : sessions.keySet()) {
            MMMessageItem item = findMessage(sessionId, messageId);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** The message with this id in that session, or null. */
    public MMMessageItem findMessage(String sessionId, String messageId) {
        ZoomChatSession session = sessions.get(sessionId);
        if (session != null) {
            for (MMMessageItem item : session.getMessages()) {
                if (item.messageId != null && item.messageId.equals(messageId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The link to a message of a session, or null when the session lacks it. */
    public String getMessageLink(String sessionId, String messageId) {
        return findMessage(sessionId, messageId) == null ? null
                : "https://chat.example/" + Uri.encode(sessionId) + "/" + Uri.encode(messageId);
    }

    /** Stores the new text of a message; false when the session lacks it. */
    public boolean editMessage(String sessionId, String messageId, CharSequence text) {
        MMMessageItem item = findMessage(sessionId, messageId);
        if (item != null) {
            item.message = text;
        }
        return item != null;
    }

    /** Sends a failed message again: it is sent now; false for a message that is not failed. */
    public boolean resendMessage(String sessionId, String messageId) {
        MMMessageItem item = findMessage(sessionId, messageId);
        if (item == null || item.messageState != 4) {
            return false;
        }
        item.messageState = 3;
        item.serverSideTime = System.currentTimeMillis();
        return true;
    }

    public boolean deleteMessage(String sessionId, String messageId) {
        MMMessageItem item = findMessage(sessionId, messageId);
        return item != null && sessions.get(sessionId).getMessages().remove(item);
    }

    /** Runs a chat-app shortcut on the message it names; false when its session lacks that message. */
    public boolean runChatAppShortcut(ChatAppShortcutParam param) {
        boolean known = findMessage(param.getSessionId(), param.getMessageId()) != null;
        if (known) {
            chatAppRuns.add(param);
        }
        return known;
    }

    /** The session, opened on first use for a known group or buddy; null for an unknown id. */
    public ZoomChatSession getSessionById(String sessionId) {
        ZoomChatSession session = sessions.get(sessionId);
        if (session == null && (groups.containsKey(sessionId) || buddies.containsKey(sessionId))) {
            session = new ZoomChatSession(sessionId);
            sessions.put(sessionId, session);
        }
        return session;
    }

    public boolean deleteSession(String sessionId) {
        return sessions.remove(sessionId) != null;
    }

    /** Appends a system message (time in seconds) and returns its id; type 63, the PMC notice, is due once per group. */
    public String insertSystemMessage(String sessionId, String fromJid, String text, long timeSec, boolean read,
                                      int type, String extra) {
        ZoomChatSession session = getSessionById(sessionId);
        if (session == null) {
            return null;
        }
        MMMessageItem item = new MMMessageItem();
        item.sessionId = sessionId;
        item.messageId = UUID.randomUUID().toString();
        item.fromJid = fromJid;
        item.message = text;
        item.serverSideTime = timeSec * 1000;
        item.messageType = type;
        item.messageState = 3;
        session.getMessages().add(item);
        ZoomGroup group = groups.get(sessionId);
        if (type == 63 && group != null) {
            group.needInsertPMCSysMsg = false;
        }
        return item.messageId;
    }

    public int getTotalUnreadMessageCountBySetting() {
        int count = 0;
        for (ZoomChatSession session : sessions.values()) {
            count += session.getUnreadMessageCount();
        }
        return count;
    }

    /** Pending contact requests. */
    public int getUnreadRequestCount() {
        return unreadRequestCount;
    }

    public int getTotalMarkedUnreadMsgCount() {
        return markedUnreadMsgIds.size();
    }

    public IMProtos.ChatClassificationInfo getClassificationLevel(String classificationId) {
        return classifications.get(classificationId);
    }

    public boolean blockUserIsBlocked(String jid) {
        return blockedJids.contains(jid);
    }

    public boolean isConnectionGood() {
        return connectionStatus == 1;
    }

    public boolean isAnyBuddyGroupLarge() {
        return anyBuddyGroupLarge;
    }

    public void subBuddyTempPresence(List<String> jids) {
        tempPresenceJids.addAll(jids);
    }

    public int imChatGetOption() {
        return imChatOption;
    }

    public int e2eGetMyOption() {
        return e2eMyOption;
    }

    public boolean e2eGetCanEditMessage() {
        return e2eCanEditMessage;
    }

    public int msgCopyGetOption() {
        return msgCopyOption;
    }

    public int getFileAndTextMsgOption() {
        return fileAndTextMsgOption;
    }

    public boolean IsEnableChannelAdminDeleteMsg() {
        return channelAdminDeleteMsg;
    }

    public boolean isCodeSnippetDisabled() {
        return codeSnippetDisabled;
    }

    public boolean isStreamConflict() {
        return streamConflict;
    }

    public ZMsgProtos.ChatAppsMessageShortcuts getChatAppMessageShortcuts() {
        return chatAppShortcuts;
    }

    public void setChatAppContext(String sessionId, String threadId, String contextId) {
        chatAppContext = Arrays.asList(sessionId, threadId, contextId);
    }

    /** Session id, thread id and context id last set, or null. */
    public List<String> getChatAppContext() {
        return chatAppContext;
    }

    public ThreadDataProvider getThreadDataProvider() {
        return threadDataProvider;
    }

    public ZoomMessageReminderMgr getReminderMgr() {
        return reminderMgr;
    }

    public NotificationSettingMgr getNotificationSettingMgr() {
        return notificationSettingMgr;
    }

    /** Starts a call from a session and tells the new-call listeners; returns the call id. */
    public String startCall(String sessionId, boolean video) {
        Call call = new Call(sessionId, null, video);
        calls.add(call);
        ZoomGroup group = groups.get(sessionId);
        NewCallGenerateListenerMgr.getInstance().fireNewCallGenerate(call.callId, group != null ? group.members.size() : 2);
        return call.callId;
    }

    /** Joins a meeting by its link (a meeting link in chat, or a PMC meeting); returns the call id. */
    public String joinMeeting(String url) {
        Call call = new Call(null, url, true);
        calls.add(call);
        return call.callId;
    }

    public static class Call {
        public final String callId = UUID.randomUUID().toString(), sessionId, url;
        public final boolean video;

        Call(String sessionId, String url, boolean video) {
            this.sessionId = sessionId;
            this.url = url;
            this.video = video;
        }
    }
}
