/*
 * Robolectric tests check the chat screen's title bar, back badge and buttons. Each opens
 * MMChatActivity through ChatTestSupport on an engine filled beforehand. Static helpers build
 * member groups, add unread messages, and read view text or visibility; ChatScreenRulesTest reuses
 * them. Qualifiers switch between phone and tablet, and between landscape and portrait. Activity
 * controllers stop or destroy the screen, so tests can check what happens after it stops.
 */
package com.belrozo.videobox.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrozo.videobox.ChatTestSupport;
import com.belrozo.videobox.MMChatActivity;
import com.belrozo.videobox.MMChatInfoActivity;
import com.belrozo.videobox.ptapp.IMProtos;
import com.belrozo.videobox.ptapp.mm.ZoomGroup;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMMessageItem;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import us.zoom.videomeetings.R;

/** The title bar, back badge and buttons, through MMChatActivity and IMThreadsFragment on a filled engine. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    private final ZoomMessenger m = ChatTestSupport.engine();

    /**
     * Adds "me" as a member so the group opens as a normal member chat.
     */
    static ZoomGroup memberGroup(ZoomMessenger m, String id, String name) {
        ZoomGroup g = m.addGroup(id, name);
        g.members.add("me");
        return g;
    }

    /**
     * Message ids are sid + i and times 1000 + i, so the first id for "b1" is "b10" at time 1000.
     * Nothing sets fromMe.
     */
    static void unread(ZoomMessenger m, String sid, int n) {
        for (int i = 0; i < n; i++) {
            MMMessageItem item = new MMMessageItem();
            item.messageId = sid + i;
            item.serverSideTime = 1000 + i;
            m.getSessionById(sid).getMessages().add(item);
        }
    }

    static String text(MMChatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(MMChatActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void groupAndBuddyTitleBars() {
        ZoomGroup g = memberGroup(m, "g1", "Design");
        // The classification name "Secret" is expected in the classification label.
        g.classificationID = "c";
        m.classifications.put("c", IMProtos.ChatClassificationInfo.newBuilder().setName("Secret").setColor(4).build());
        MMChatActivity a = ChatTestSupport.open("g1", true).get();
        assertEquals("Design", text(a, R.id.txtTitle));
        assertEquals("Secret", text(a, R.id.txt_default_classification_level));
        // A group shows info and video call but no presence icon.
        assertTrue(shown(a, R.id.btnInfo) && shown(a, R.id.btnVideoCall) && !shown(a, R.id.imgPresence));

        // With no name, the title joins the other members' buddy names and their count: members
        // me, a and b give "Ann, Bob (2)".
        memberGroup(m, "g2", null).members.addAll(Arrays.asList("a", "b"));
        m.addBuddy("a", "Ann");
        m.addBuddy("b", "Bob");
        assertEquals("Ann, Bob (2)", text(ChatTestSupport.open("g2", true).get(), R.id.txtTitle));

        m.addBuddy("b1", "Bea").externalContact = true;
        // With e2eMyOption 2 the E2E flag appears in a buddy chat.
        m.e2eMyOption = 2;
        a = ChatTestSupport.open("b1", false).get();
        assertEquals("Bea", text(a, R.id.txtTitle));
        assertEquals("External", text(a, R.id.account_status_view));
        assertTrue(shown(a, R.id.imgPresence) && shown(a, R.id.imgE2EFlag) && shown(a, R.id.btnVideoCall));

        // With connection status 2 the title is replaced by the connecting text.
        m.connectionStatus = 2;
        a = ChatTestSupport.open("b1", false).get();
        assertEquals(a.getString(R.string.zm_mm_title_chats_connecting), text(a, R.id.txtTitle));
    }

    @Test
    public void backBadgeCountsUnreadElsewhere() {
        memberGroup(m, "g1", "Design");
        m.addBuddy("b1", "Bea");
        // Unread messages in the open chat itself do not count, so the badge stays hidden.
        unread(m, "g1", 4);
        assertTrue(!shown(ChatTestSupport.open("g1", true).get(), R.id.unreadBadgeView));
        // 100 unread elsewhere exceeds 99 and shows as "99+".
        unread(m, "b1", 100);
        MMChatActivity a = ChatTestSupport.open("g1", true).get();
        assertEquals("99+", text(a, R.id.unreadBadgeView));
        // setQualifiers applies to activities built afterwards; on a tablet the badge is hidden.
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertTrue(!shown(ChatTestSupport.open("g1", true).get(), R.id.unreadBadgeView));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletLandscapeShowsCloseUntilRotated() {
        memberGroup(m, "g1", "Design");
        ActivityController<MMChatActivity> c = ChatTestSupport.open("g1", true);
        // Landscape tablet shows Close instead of the back arrow.
        assertTrue(shown(c.get(), R.id.btnClose) && !shown(c.get(), R.id.imageBack));
        RuntimeEnvironment.setQualifiers("+port");
        // configurationChange applies the portrait qualifier, which swaps Close for the back
        // arrow.
        c.configurationChange();
        assertTrue(!shown(c.get(), R.id.btnClose) && shown(c.get(), R.id.imageBack));
    }

    /** The title bar's back and the system back key, on a chat scrolled up; the closed chat is destroyed. */
    @Test
    public void backTellsInputPanelAndCloses() {
        memberGroup(m, "g1", "Design");
        // 45 messages make the list long enough to scroll; the test then scrolls to the top.
        for (int i = 0; i < 45; i++) {
            ChatTestSupport.message(m, "g1", "m" + i, "me", "line " + i);
        }
        for (boolean systemBack : new boolean[] {false, true}) {
            ActivityController<MMChatActivity> c = ChatTestSupport.open("g1", true);
            MMChatActivity a = c.get();
            ChatTestSupport.fragment(a).threadsRecyclerView.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idle();
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The soft keyboard is shown on the first child of panelActions, so the test can check
            // that back hides it.
            imm.showSoftInput(((ViewGroup) a.findViewById(R.id.panelActions)).getChildAt(0), 0);
            if (systemBack) {
                a.getOnBackPressedDispatcher().onBackPressed();
            } else {
                a.findViewById(R.id.imageBack).performClick();
            }
            assertTrue(!shadowOf(imm).isSoftInputVisible() && a.isFinishing());
            // Destroying the controller keeps the first pass's activity from affecting the second.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void callsInfoAndRefreshesWhileStarted() {
        memberGroup(m, "g1", "Design");
        ActivityController<MMChatActivity> c = ChatTestSupport.open("g1", true);
        MMChatActivity a = c.get();
        IMThreadsFragment f = ChatTestSupport.fragment(a);
        int[] redraws = {0};
        f.threadsRecyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        a.findViewById(R.id.btnVideoCall).performClick();
        a.findViewById(R.id.btnPhoneCall).performClick();
        assertEquals(2, m.calls.size());
        assertTrue(m.calls.get(0).video && !m.calls.get(1).video && "g1".equals(m.calls.get(1).sessionId));
        // Each call button triggers one full adapter change, so two calls give two redraws.
        assertEquals(2, redraws[0]);

        a.findViewById(R.id.btnInfo).performClick();
        Intent info = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MMChatInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("g1", info.getBundleExtra("fragmentArgs").getString("groupId"));

        m.getNotificationSettingMgr().setMutedSession("g1", true);
        TextView title = a.findViewById(R.id.txtTitle);
        // Muting adds a left drawable to the title while the screen is started.
        assertNotNull(title.getCompoundDrawables()[0]);
        // Once stopped, unmuting and starting a call trigger no refresh: the drawable stays and
        // redraws stays at 2.
        c.pause().stop();
        m.getNotificationSettingMgr().setMutedSession("g1", false);
        m.startCall("g1", true);
        assertNotNull(title.getCompoundDrawables()[0]);
        assertEquals(2, redraws[0]);
    }
}
