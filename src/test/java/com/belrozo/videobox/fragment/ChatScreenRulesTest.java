/*
 * Table-driven Robolectric tests cover three rules of the chat screen: which account label and
 * presence-sharing view a buddy chat shows, how the back badge adds up unread counts, and in which
 * sessions the input panel is created. Each row or case builds a fresh engine with
 * ChatTestSupport.engine(), so no state carries over, then opens MMChatActivity. It then reads
 * views, or checks whether the fragment's chatInputFragment exists. The helpers memberGroup,
 * shown, text and unread come from ChatScreenTest.
 */
package com.belrozo.videobox.fragment;

import static com.belrozo.videobox.fragment.ChatScreenTest.memberGroup;
import static com.belrozo.videobox.fragment.ChatScreenTest.shown;
import static com.belrozo.videobox.fragment.ChatScreenTest.text;
import static com.belrozo.videobox.fragment.ChatScreenTest.unread;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belrozo.videobox.ChatTestSupport;
import com.belrozo.videobox.MMChatActivity;
import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.ptapp.mm.ZoomGroup;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMContentMessageAnchorInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.zoom.videomeetings.R;

/** The rules under the chat screen's title bar, badge and input panel. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenRulesTest {
    @Test
    public void accountLabelPrecedenceAndPresenceStatus() {
        // accountStatus, external, room, connection, presence, presenceStatus -> label ("" none), sharing shown
        Object[][] rows = {
                {1, true, true, 1, 0, 0, "Deactivated", false},
                {2, true, true, 1, 0, 0, "Deleted", false},
                {0, true, true, 1, 0, 0, "External", false},
                {0, false, true, 1, 0, 0, "Room", false},
                {0, false, false, 1, 0, 0, "", false},
                {0, true, false, 1, 2, 4, "", true},
                {0, true, false, 1, 2, 3, "External", false},
                {0, true, false, 0, 2, 4, "External", false},
        };
        // Deactivated (1) and Deleted (2) win over external and room, and external wins over room.
        // Connection 1 with presence 2 and status 4 hides the label and shows the sharing view.
        // Status 3, or connection 0, brings the External label back.
        for (Object[] r : rows) {
            ZoomMessenger m = ChatTestSupport.engine();
            ZoomBuddy b = m.addBuddy("b1", "Bea");
            b.accountStatus = (int) r[0];
            b.externalContact = (boolean) r[1];
            b.room = (boolean) r[2];
            m.connectionStatus = (int) r[3];
            b.presence = (int) r[4];
            b.presenceStatus = (int) r[5];
            MMChatActivity a = ChatTestSupport.open("b1", false).get();
            // A hidden label counts as "", the table's value for no label.
            String label = shown(a, R.id.account_status_view) ? text(a, R.id.account_status_view) : "";
            // Arrays.toString(r) names the failing row in the assertion message.
            assertEquals(Arrays.toString(r), r[6], label);
            assertEquals(Arrays.toString(r), r[7], shown(a, R.id.presence_status_sharing_screen_view));
        }
    }

    @Test
    public void badgeAddsRequestsAndMarkedAndSkipsOwnReadAndMine() {
        ZoomMessenger m = ChatTestSupport.engine();
        memberGroup(m, "g1", "Design");
        m.addBuddy("b1", "Bea");
        m.addBuddy("b2", "Bo");
        // The open chat g1 is excluded from its own badge.
        unread(m, "g1", 5);
        unread(m, "b1", 3);
        unread(m, "b2", 2);
        // b2's messages are at 1000 and 1001; the read time 1000 drops the first and fromMe drops
        // the second, so b2 adds 0.
        m.getSessionById("b2").readedMsgTime = 1000;
        m.getSessionById("b2").getMessages().get(1).fromMe = true;
        m.unreadRequestCount = 2;
        m.markedUnreadMsgIds.add("b10");
        // The total is 3 (b1) + 0 (b2) + 2 requests + 1 marked ("b10", already one of b1's unread)
        // = 6.
        assertEquals("6", text(ChatTestSupport.open("g1", true).get(), R.id.unreadBadgeView));
        // This adds 94 more messages at 1000..1093; the one at 1000 is not after the read time, so
        // 93 count: 3 + 93 + 2 + 1 = 99, shown as "99", not "99+".
        unread(m, "b2", 94);
        assertEquals("99", text(ChatTestSupport.open("g1", true).get(), R.id.unreadBadgeView));
    }

    @Test
    public void inputPanelOnlyWherePostingIsAllowed() {
        // Only these four cases get an input panel; every other case must not.
        List<String> gets = Arrays.asList("member", "announceAdmin", "restrictedThreads", "buddy");
        for (String c : Arrays.asList("member", "announceAdmin", "restrictedThreads", "buddy", "stranger", "announce",
                "restricted", "locked", "chatOff", "deactivatedBuddy", "anchored")) {
            ZoomMessenger m = ChatTestSupport.engine();
            ZoomGroup g = m.addGroup("g1", "Design");
            g.members.add("me");
            ZoomBuddy b = m.addBuddy("b1", "Bea");
            Intent i = new Intent(RuntimeEnvironment.getApplication(), MMChatActivity.class)
                    .putExtra(c.endsWith("uddy") ? "buddyJid" : "groupId", c.endsWith("uddy") ? "b1" : "g1");
            switch (c) {
                case "stranger" -> g.members.clear();
                case "announce" -> g.announcement = true;
                case "announceAdmin" -> {
                    g.announcement = true;
                    g.admins.add("me");
                }
                case "restricted" -> m.restrictedSessions.add("g1");
                case "restrictedThreads" -> {
                    m.restrictedSessions.add("g1");
                    m.threadAllowedSessions.add("g1");
                }
                case "locked" -> m.lockedSessions.add("g1");
                case "chatOff" -> m.imChatOption = 2;
                case "deactivatedBuddy" -> b.accountStatus = 1;
                // An anchor puts the screen in jump mode, which has no input panel.
                case "anchored" -> i.putExtra("anchorMsg", new MMContentMessageAnchorInfo());
                default -> { }
            }
            MMChatActivity a = Robolectric.buildActivity(MMChatActivity.class, i).setup().get();
            // The case name is the assertion message; the panel's presence must match membership
            // in gets.
            assertEquals(c, gets.contains(c), ChatTestSupport.fragment(a).chatInputFragment != null);
        }
    }
}
