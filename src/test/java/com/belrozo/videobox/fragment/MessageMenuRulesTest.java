package com.belrozo.videobox.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belrozo.videobox.ChatTestSupport;
import com.belrozo.videobox.ptapp.ZMsgProtos;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMMessageItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import us.zoom.proguard.MessageMenuItem;

/** Issue 7's rules: the long-press menu per message type and state, the emoji debounce, link routing. */
// Instrumented so the screen's emoji debounce (System.currentTimeMillis) runs on the looper's clock.
@Config(instrumentedPackages = "com.belrozo.videobox.fragment")
@RunWith(RobolectricTestRunner.class)
public class MessageMenuRulesTest {
    private static final String THUMB = "\uD83D\uDC4D", HEART = "\u2764\uFE0F", PARTY = "\uD83C\uDF89";
    private ZoomMessenger m;
    private IMThreadsFragment group;

    /** A fresh engine: me and Bob, both in group g1. */
    private void fill() {
        m = ChatTestSupport.engine();
        m.addBuddy("b", "Bob");
        m.addGroup("g1", "Team").members.addAll(Arrays.asList("me", "b"));
    }

    @Before
    public void setUp() {
        fill();
        group = ChatTestSupport.fragment(ChatTestSupport.open("g1", true).get());
    }

    private MMMessageItem add(String sessionId, String id) {
        MMMessageItem it = new MMMessageItem();
        it.sessionId = sessionId;
        it.messageId = id;
        it.threadId = id;
        it.isThread = true;
        it.fromJid = "b";
        it.message = "hi";
        it.messageState = 3;
        it.serverSideTime = 1000;
        m.getSessionById(sessionId).getMessages().add(it);
        return it;
    }

    /** In a fresh engine, a message from Bob (text, sent) changed by setup gets a menu with these action ids. */
    private List<MessageMenuItem> row(IMThreadsFragment f, String name, BiConsumer<ZoomMessenger, MMMessageItem> setup,
                                      Integer... ids) {
        fill();
        MMMessageItem it = add(f.sessionId, "x");
        setup.accept(m, it);
        List<MessageMenuItem> menu = f.buildMessageMenu(f.requireActivity(), it);
        List<Integer> actions = new ArrayList<>();
        menu.forEach(e -> actions.add(e.getAction()));
        assertEquals(name, Arrays.asList(ids), actions);
        return menu;
    }

    @Test
    public void menuEntriesFollowMessageTypeAndState() {
        IMThreadsFragment g = group, buddy = ChatTestSupport.fragment(ChatTestSupport.open("b", false).get());
        row(g, "text", (m, it) -> { }, 21, 22, 60, 6, 18, 33, 39, 51, 3);
        row(g, "text pinned, bookmarked, marked unread, followed", (m, it) -> {
            m.pinnedMsgIds.add("x");
            m.bookmarkedMsgIds.add("x");
            m.markedUnreadMsgIds.add("x");
            m.getThreadDataProvider().setThreadFollowed("g1", "x", true);
        }, 21, 22, 63, 6, 18, 36, 42, 54, 3);
        row(g, "own text", (m, it) -> it.fromMe = true, 21, 60, 6, 24, 72, 3);
        row(g, "own E2E text", (m, it) -> it.fromMe = it.isE2E = true, 21, 60, 6, 72);
        row(g, "own E2E text, E2E edit on", (m, it) -> {
            it.fromMe = it.isE2E = m.e2eCanEditMessage = true;
            it.messageState = 7;
        }, 21, 60, 6, 24, 72);
        row(g, "failed own text", (m, it) -> {
            it.fromMe = true;
            it.messageState = 4;
        }, 69, 21, 75);
        row(g, "failed type 44", (m, it) -> {
            it.messageType = 44;
            it.messageState = 4;
        });
        row(g, "text command", (m, it) -> it.messageState = 1, 21, 22, 75);
        row(g, "special", (m, it) -> it.specialFlags = 1, 60, 6, 3);
        row(g, "copy off", (m, it) -> m.msgCopyOption = 0, 60, 6, 33, 39, 51, 3);
        row(g, "type 59 without multi-forward", (m, it) -> {
            it.messageType = 59;
            m.fileAndTextMsgOption = 0;
        }, 21, 22, 60, 6, 33, 39, 51, 3);
        row(g, "rich text", (m, it) -> it.messageType = 67, 60, 6, 33, 39, 51, 3);
        row(g, "channel admin deletes", (m, it) -> {
            m.getGroupById("g1").room = m.channelAdminDeleteMsg = true;
            m.getGroupById("g1").admins.add("me");
        }, 21, 22, 60, 6, 18, 33, 39, 51, 72, 3);
        row(g, "announcement, not admin", (m, it) -> m.getGroupById("g1").announcement = true, 21, 18, 33, 51);
        m.restrictedSessions.add("g1");
        IMThreadsFragment restricted = ChatTestSupport.fragment(ChatTestSupport.open("g1", true).get());
        row(restricted, "restricted", (m, it) -> m.restrictedSessions.add("g1"), 21, 60, 6, 18, 33, 39, 51);
        row(restricted, "restricted, own text", (m, it) -> it.fromMe = m.restrictedSessions.add("g1"), 21, 60, 6);
        row(restricted, "restricted, GIF image", (m, it) -> {
            m.restrictedSessions.add("g1");
            it.messageType = 4;
            it.fileName = it.localFilePath = "a.gif";
        }, 60, 6, 33, 39, 51, 27);
        row(g, "deleted thread root", (m, it) -> {
            it.messageType = 99;
            it.isDeletedThread = true;
        }, 6, 60);
        row(buddy, "room contact", (m, it) -> m.getBuddyWithJID("b").room = true, 21, 22, 18, 33, 51, 3);
        row(buddy, "deactivated contact", (m, it) -> m.getBuddyWithJID("b").accountStatus = 1, 21, 60, 18, 33, 51, 3);
        row(buddy, "own text to a blocked contact", (m, it) -> {
            it.fromMe = m.blockedJids.add("b");
        }, 21, 60, 3);
        row(g, "GIF image", (m, it) -> {
            it.messageType = 4;
            it.fileName = it.localFilePath = "a.gif";
        }, 9, 30, 60, 6, 33, 39, 51, 27, 3);
        row(g, "GIF image, my E2E on", (m, it) -> {
            it.messageType = 4;
            it.fileName = it.localFilePath = "a.gif";
            m.e2eMyOption = 2;
        }, 60, 6, 33, 39, 51, 27, 3);
        row(g, "failed image", (m, it) -> {
            it.messageType = 4;
            it.messageState = 4;
        }, 69, 27, 75);
        row(g, "voice, recording off", (m, it) -> {
            it.messageType = 2;
            it.fileName = "v.m4a";
            m.recordMessageEnabled = false;
        }, 60, 6, 33, 39, 51, 3);
        row(g, "downloaded video file", (m, it) -> {
            it.messageType = 10;
            it.fileName = "clip.mp4";
            it.isFileDownloaded = true;
        }, 9, 60, 6, 33, 39, 51, 19, 57, 3);
        row(g, "meeting invite", (m, it) -> {
            it.messageType = 21;
            it.message = "join https://meet.example/j/123";
        }, 12, 78, 39);
        row(g, "type 29", (m, it) -> it.messageType = 29, 51);
        row(g, "type 39", (m, it) -> it.messageType = 39, 9);
        row(g, "sticker", (m, it) -> it.messageType = 32, 60, 6, 33, 51, 30, 27, 3);
        row(g, "code snippet", (m, it) -> it.messageType = 37, 9, 60, 6, 33, 39, 51, 3);
        row(g, "type 41", (m, it) -> it.messageType = 41, 60, 33, 21, 51);
        row(g, "type 62", (m, it) -> it.messageType = 62, 60, 6, 33, 39, 51);
        row(g, "type 64", (m, it) -> it.messageType = 64, 33, 51);
        row(g, "type 66", (m, it) -> it.messageType = 66, 6, 33, 39, 51, 60, 3);
        row(g, "type 69", (m, it) -> it.messageType = 69, 60, 6, 33, 39, 51, 3);
        row(g, "type 76", (m, it) -> it.messageType = 76, 60, 6, 33, 39, 3);
        row(g, "type 80", (m, it) -> it.messageType = 80, 6);
        row(g, "type 6", (m, it) -> it.messageType = 6, 3);
        List<MessageMenuItem> apps = row(g, "chat-app shortcuts", (m, it) -> {
            m.addBuddy("bot", "Bot").localPicturePath = "/bot.png";
            m.chatAppShortcuts = ZMsgProtos.ChatAppsMessageShortcuts.newBuilder().addMessageShortcuts(
                    ZMsgProtos.OneChatAppShortcuts.newBuilder().setRobotJid("bot")
                            .addShortcuts(ZMsgProtos.OneChatAppShortcut.newBuilder().setLabel("Poll").setIconLocalPath("/poll.png"))
                            .addShortcuts(ZMsgProtos.OneChatAppShortcut.newBuilder().setLabel("Todo"))).build();
        }, 21, 22, 60, 6, 18, 33, 39, 51, 3, 81, 81);
        assertEquals(Arrays.asList("Poll /poll.png", "Todo /bot.png"), Arrays.asList(
                apps.get(9).getLabel() + " " + apps.get(9).getIconPath(), apps.get(10).getLabel() + " " + apps.get(10).getIconPath()));
        assertNull(group.buildMessageMenu(group.requireActivity(), null));
    }

    @Test
    public void aSecondTapOnTheSameEmojiWithinASecondIsDropped() {
        MMMessageItem x = add("g1", "x"), y = add("g1", "y");
        group.onEmojiClick(null, 0, x, THUMB);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        group.onEmojiClick(null, 0, y, THUMB);
        group.onEmojiClick(null, 1, y, HEART);
        assertEquals(1, x.reactions.size());
        assertEquals(HEART, y.reactions.get(0).getEmoji());
        assertEquals(1, y.reactions.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        group.onEmojiClick(null, 0, y, THUMB);
        assertEquals(2, y.reactions.size());

        x.reactionLocked = true;
        group.onEmojiClick(null, 4, x, PARTY);
        x.reactionLocked = false;
        group.onEmojiClick(null, 4, x, PARTY);
        assertEquals(1, x.reactions.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        group.onEmojiClick(null, 4, x, PARTY);
        assertEquals(2, x.reactions.size());
    }

    /** What a tapped link did: joined a meeting, or the intent it started (the web page's url argument). */
    private String route(String link) {
        int calls = m.calls.size();
        assertTrue(group.onMessageLinkClick(null, add("g1", link), link));
        if (m.calls.size() > calls) {
            return "meeting " + m.calls.get(calls).url;
        }
        Intent intent = shadowOf(group.requireActivity()).getNextStartedActivity();
        return intent.getComponent() != null ? "web " + intent.getBundleExtra("fragmentArgs").getString("url")
                : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void hyphensAndSpacesAreStrippedForMeetingPhoneAndMailButNotOtherLinks() {
        assertEquals("meeting https://meet.example/j/123456789", route("https://meet.example/j/123-456 789"));
        assertEquals(Intent.ACTION_DIAL + " tel:%2B15551234567", route("+1 555-123-4567"));
        assertEquals(Intent.ACTION_SENDTO + " mailto:firstlast@mail.example", route("first-last@mail.example"));
        assertEquals("web https://docs.example/a-b c", route("https://docs.example/a-b c"));
        assertEquals("web 555-12", route("555-12"));
        assertFalse(group.onMessageLinkClick(null, null, ""));
        assertNull(shadowOf(group.requireActivity()).getNextStartedActivity());
    }
}
