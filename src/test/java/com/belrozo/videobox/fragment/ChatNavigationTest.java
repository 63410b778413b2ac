/*
 * Robolectric tests drive MMChatActivity and its IMThreadsFragment on an engine from
 * ChatTestSupport. They cover jump mode, session search, opening a thread, the remind-me sheet,
 * invitation toasts, the channel meeting notice and bubble, and meeting-card refreshes. Each test
 * fills the field m with groups, buddies and messages before opening the screen, because the
 * screen reads the engine during setup. Each instance registers on the default EventBus when it is
 * built, collects every posted event in events, and unregisters after the test. The main looper is
 * advanced by hand with idle, so delayed work runs only at the times a test picks.
 */
package com.belrozo.videobox.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrozo.videobox.ChatTestSupport;
import com.belrozo.videobox.MMChatActivity;
import com.belrozo.videobox.model.ThreadUnreadInfo;
import com.belrozo.videobox.ptapp.IMProtos;
import com.belrozo.videobox.ptapp.ScheduleChannelMeetingUICallback;
import com.belrozo.videobox.ptapp.mm.ZoomGroup;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMContentMessageAnchorInfo;
import com.belrozo.videobox.view.mm.MMMessageItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import us.zoom.proguard.ChatsTabSwitchEvent;
import us.zoom.proguard.IMNavigationHelper;
import us.zoom.proguard.PersistentMeetingInfo;
import us.zoom.proguard.SearchResultBackEvent;
import us.zoom.proguard.ZmPTApp;
import us.zoom.proguard.ZmTimeUtils;
import us.zoom.videomeetings.R;

/** Jump, search, threads, reminders, tips, the PMC channel and meeting cards; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class ChatNavigationTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own engine from
     * ChatTestSupport.engine().
     */
    private final ZoomMessenger m = ChatTestSupport.engine();
    /**
     * Filled by on() in posting order; tests check that it is still empty before a delay has
     * passed.
     */
    private final List<Object> events = new ArrayList<>();

    {
        // Registering in the initializer, before any activity is built, means events posted during
        // setup are caught too.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // The default EventBus is shared by the whole process, so an instance left registered
        // would keep collecting events from later tests.
        EventBus.getDefault().unregister(this);
    }

    /**
     * A parameter of type Object receives events of every type under EventBus's default event
     * inheritance.
     */
    @Subscribe
    public void on(Object event) {
        events.add(event);
    }

    /**
     * Adds "me" to the members; jumpFromRemovedGroupShowsDialogAndDeletesSession builds its group
     * without this to reach the removed-group path.
     */
    private ZoomGroup group(String id) {
        ZoomGroup g = m.addGroup(id, "Team");
        g.members.add("me");
        return g;
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then; idle(0) runs
     * only tasks that are already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both give false.
     */
    private static boolean shown(MMChatActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the chat in jump mode (at a message) and taps Jump. */
    private static MMChatActivity jump(String id, boolean isGroup, boolean showFromChat) {
        // The id goes under the group or buddy extra key depending on isGroup; anchorMsg puts the
        // screen in jump mode, and show_from_chat is passed through as given.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MMChatActivity.class)
                .putExtra(isGroup ? IMNavigationHelper.EXTRA_GROUP_ID : IMNavigationHelper.EXTRA_BUDDY_JID, id)
                .putExtra("anchorMsg", new MMContentMessageAnchorInfo()).putExtra("show_from_chat", showFromChat);
        MMChatActivity a = Robolectric.buildActivity(MMChatActivity.class, i).setup().get();
        // Runs work posted during setup before Jump is tapped.
        idle(0);
        a.findViewById(R.id.btnJump).performClick();
        return a;
    }

    private MMMessageItem message(String id, String threadId, long time, String text) {
        MMMessageItem item = new MMMessageItem();
        item.sessionId = "g1";
        item.messageId = id;
        item.threadId = threadId;
        item.serverSideTime = time;
        item.message = text;
        item.fromJid = "b1";
        m.getSessionById("g1").getMessages().add(item);
        return item;
    }

    @Test
    public void jumpOpensFullChatThenClosesAfter500ms() {
        group("g1");
        m.addBuddy("b1", "Bea");
        MMChatActivity a = jump("g1", true, false);
        // In jump mode Jump is visible and Search is hidden.
        assertTrue(shown(a, R.id.btnJump) && !shown(a, R.id.btnSearch));
        // The full chat starts at once with the tap, and the group id rides in the group extra.
        assertEquals("g1", shadowOf(a).getNextStartedActivity().getStringExtra(IMNavigationHelper.EXTRA_GROUP_ID));
        // At 499 ms nothing has been posted and the activity is still open; one more millisecond
        // crosses the 500 ms delay.
        idle(499);
        assertTrue(events.isEmpty() && !a.isFinishing());
        idle(1);
        // The delayed step posts a tab switch to index 0 and then finishes the activity.
        assertEquals(0, ((ChatsTabSwitchEvent) events.get(0)).tabIndex);
        assertTrue(a.isFinishing());
        // A buddy jump carries the id in the buddy extra instead.
        a = jump("b1", false, false);
        assertEquals("b1", shadowOf(a).getNextStartedActivity().getStringExtra(IMNavigationHelper.EXTRA_BUDDY_JID));
    }

    @Test
    public void jumpFromRemovedGroupShowsDialogAndDeletesSession() {
        // The group is added without "me" as a member, which is what leads to the removed-by-owner
        // outcome.
        m.addGroup("g1", "Old");
        // The session is touched before the jump, so the later null from findSessionById shows
        // that the jump deleted it.
        m.getSessionById("g1");
        MMChatActivity a = jump("g1", true, false);
        // After the 500 ms delay a dialog appears instead of any navigation.
        idle(500);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.zm_mm_group_removed_by_owner_59554), shadowOf(d).getMessage().toString());
        assertNull(m.findSessionById("g1"));
        // No event is posted and no activity is started on this path.
        assertTrue(events.isEmpty() && shadowOf(a).getNextStartedActivity() == null);
        // The activity finishes only once the positive button is tapped and the looper runs.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletJumpSetsBothRoutesAndFromSearchGoesBack() {
        group("g1");
        m.addBuddy("b1", "Bea");
        // Runs the same checks for a group and for a buddy; show_from_chat is true in both.
        for (String id : new String[]{"g1", "b1"}) {
            MMChatActivity a = jump(id, id.equals("g1"), true);
            List<Bundle> routes = new ArrayList<>();
            FragmentManager fm = a.getSupportFragmentManager();
            // FragmentManager keeps a result set while no listener exists and delivers it once one
            // is set, so listeners registered after the jump still receive both routes.
            fm.setFragmentResultListener("TABLET_IM_SEARCH_FRAGMENT_ROUTE", a, (k, b) -> routes.add(b));
            fm.setFragmentResultListener("tablet_chats_fragment_route", a, (k, b) -> routes.add(b));
            assertEquals(2, routes.size());
            // Results arrive in the order the listeners were registered, so index 1 is the chats
            // route; it carries groupId or buddyId.
            assertEquals(id, routes.get(1).getString(id.equals("g1") ? "groupId" : "buddyId"));
            // On a tablet nothing is started; the routes replace the new activity.
            assertNull(shadowOf(a).getNextStartedActivity());
            idle(500);
            // remove(0) both checks the SearchResultBackEvent and clears it, so the next pass
            // starts with an empty list.
            assertTrue(events.remove(0) instanceof SearchResultBackEvent && a.isFinishing());
        }
    }

    @Test
    public void searchOpensSessionSearchAndHeaderFades() {
        group("g1");
        MMChatActivity a = ChatTestSupport.open("g1", true).get();
        View search = a.findViewById(R.id.btnSearch), centre = a.findViewById(R.id.panelTitleCenter);
        // Search starts MMSessionSearchFragment for a result, with the session id in its
        // arguments.
        search.performClick();
        Intent s = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MMSessionSearchFragment.class.getName(), s.getStringExtra("fragmentClass"));
        assertEquals("g1", s.getBundleExtra("fragmentArgs").getString("sessionId"));
        IMThreadsFragment f = ChatTestSupport.fragment(a);
        // After the 300 ms animation the title centre is INVISIBLE.
        f.animateHeaderVisibility(true);
        idle(300);
        assertEquals(View.INVISIBLE, centre.getVisibility());
        // Reversing the animation fades the search button to alpha 0 and shows the centre again.
        f.animateHeaderVisibility(false);
        idle(300);
        assertEquals(0f, search.getAlpha(), 0f);
        assertEquals(View.VISIBLE, centre.getVisibility());
        // While the search button is faded out, tapping it starts nothing.
        search.performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void threadTapOpensThreadWithUnreadContext() throws Exception {
        group("g1");
        // Read time 2000: r0 at 1500 is older than it, while r1 and r2 are newer.
        m.getSessionById("g1").readedMsgTime = 2000;
        message("t1", "t1", 1000, "root").isThread = true;
        message("r0", "t1", 1500, "old @Me");
        message("r1", "t1", 3000, "hi @Me");
        message("r2", "t1", 4000, "@all see");
        // r0 is read by time but marked unread, so it is expected in mMarkUnreadMsgs.
        m.markedUnreadMsgIds.add("r0");
        MMChatActivity a = ChatTestSupport.open("g1", true).get();
        IMThreadsFragment f = ChatTestSupport.fragment(a);
        // Position 0 is the thread root t1.
        f.threadsRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent t = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MMThreadFragment.class.getName(), t.getStringExtra("fragmentClass"));
        assertEquals("t1", t.getBundleExtra("fragmentArgs").getString("threadId"));
        ThreadUnreadInfo u = (ThreadUnreadInfo) t.getBundleExtra("fragmentArgs").getSerializable("threadUnreadInfo");
        // r1 ("@Me", 3000) gives atMe [r1] and r2 ("@all", 4000) gives atAll [r2], so atMsgIds is
        // [r1, r2]. r0 at 1500 is before the read time 2000, so it appears only as marked unread.
        // The unread count is 2, for r1 and r2.
        assertEquals("[r1] [r2] [r1, r2] [r0] 2000 2", u.mAtMeMsgIds + " " + u.mAtAllMsgIds + " " + u.mAtMsgIds
                + " " + u.mMarkUnreadMsgs + " " + u.readTime + " " + u.unreadCount);
        // the request code stays with the fragment's manager, which hands the result back with it
        Field q = FragmentManager.class.getDeclaredField("mLaunchedFragments");
        q.setAccessible(true);
        Object launched = ((ArrayDeque<?>) q.get(f.getParentFragmentManager())).peekLast();
        Field code = launched.getClass().getDeclaredField("mRequestCode");
        code.setAccessible(true);
        // The request code recorded for the launch is 121.
        assertEquals(121, code.getInt(launched));
    }

    /** Remind me, picked from the message's long-press list, opens the sheet with its current timeout. */
    @Test
    public void remindMeSheetStoresReminderAndLimitToasts() {
        group("g1");
        // A lone top-level message at time 5000 sits at adapter position 0.
        message("x", null, 5000, "hello");
        MMChatActivity a = ChatTestSupport.open("g1", true).get();
        IMThreadsFragment f = ChatTestSupport.fragment(a);
        // The first pass finds no reminder (timeout 0); picking item 2 stores one, so the second
        // pass opens the sheet with 180.
        for (int timeout : new int[] {0, 180}) {
            f.threadsRecyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            // Remind me is the last entry in the long-press list.
            shadowOf(list).clickOnItem(list.getListView().getCount() - 1);
            idle(0);
            assertEquals(timeout, a.getSupportFragmentManager().findFragmentByTag("RemindMeSheetFragment")
                    .requireArguments().getInt("timeout"));
            // Item 2 of the sheet stores the reminder whose timeout the next pass reads as 180.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            idle(0);
        }
        // The reminder is keyed by session and by the message's server time, 5000.
        assertEquals(180, (int) m.getReminderMgr().getReminderTimeout("g1", 5000));
        // With one reminder already stored and a limit of 1, the next request is refused with a
        // toast formatted with that limit.
        m.getReminderMgr().maxReminderCount = 1;
        f.onRemindMeClick(message("y", null, 6000, "later"));
        assertEquals(a.getString(R.string.zm_mm_reminders_max_limit_txt_285622, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitationsSentInflatesTipOnceAndShowsPlural() {
        group("g1");
        MMChatActivity a = ChatTestSupport.open("g1", true).get();
        IMThreadsFragment f = ChatTestSupport.fragment(a);
        // Three gives the plural text; one gives the singular.
        f.onInvitationsSent(3);
        assertEquals("3 invitations sent", ShadowToast.getTextOfLatestToast());
        // An inflated ViewStub leaves the hierarchy, so a null lookup shows the tip was inflated;
        // the second call must work without the stub.
        assertNull(a.findViewById(R.id.tipsViewStub));
        f.onInvitationsSent(1);
        assertEquals("1 invitation sent", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Times are in seconds: the meeting runs from startSec to startSec + 3600. The screen formats
     * them as milliseconds, hence the * 1000 in the test.
     */
    private ZoomGroup pmc(String id, String url, long startSec, boolean noFixedTime) {
        ZoomGroup g = group(id);
        g.pmc = true;
        g.meetingInfo = new PersistentMeetingInfo();
        g.meetingInfo.joinUrl = url;
        g.meetingInfo.startTime = startSec;
        g.meetingInfo.endTime = startSec + 3600;
        g.meetingInfo.noFixedTime = noFixedTime;
        return g;
    }

    @Test
    public void pmcNoticeOnceTimeJoinAndBubbleOnce() {
        // Starts two hours ahead, so the meeting is not running and its time is shown.
        long start = System.currentTimeMillis() / 1000 + 7200;
        pmc("g1", "https://meet/1", start, false).needInsertPMCSysMsg = true;
        // Registers the URL under type 52, the page Learn more is expected to open.
        ZmPTApp.getInstance().getCommonApp().setURLByType(52, "https://help/pmc");
        MMChatActivity a = ChatTestSupport.open("g1", true).get();
        PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        // A second open of the same channel does not show the bubble again.
        assertFalse(ChatTestSupport.fragment(ChatTestSupport.open("g1", true).get()).pmcBubble.isShowing());
        List<MMMessageItem> notices = m.getSessionById("g1").getMessages();
        // Exactly one system notice, of type 63, was inserted into the session.
        assertTrue(notices.size() == 1 && notices.get(0).messageType == 63);
        assertEquals(ZmTimeUtils.formatTimeRange(a, start * 1000, (start + 3600) * 1000).toString(),
                ((TextView) a.findViewById(R.id.txt_pmc_meeting_time)).getText().toString());
        a.findViewById(R.id.btnVideoCall).performClick();
        // The video-call button joins with the channel meeting's join URL instead of a plain call.
        assertEquals("https://meet/1", m.calls.get(0).url);
        bubble.getContentView().findViewById(R.id.btnLearnMore).performClick();
        assertEquals("https://help/pmc", shadowOf(a).getNextStartedActivity().getBundleExtra("fragmentArgs").getString("url"));
        bubble.getContentView().findViewById(R.id.btnGot).performClick();
        assertFalse(bubble.isShowing());
    }

    @Test
    public void meetingTimeHiddenWhenInvalidUnfixedOrRunning() {
        long now = System.currentTimeMillis() / 1000;
        pmc("g1", null, now + 7200, false);
        pmc("g2", "https://meet/2", now + 7200, true);
        pmc("g3", "https://meet/3", now - 60, false);
        for (String id : new String[]{"g1", "g2", "g3"}) {
            MMChatActivity a = ChatTestSupport.open(id, true).get();
            assertFalse(shown(a, R.id.txt_pmc_meeting_time));
            // The call button depends only on the URL: it is hidden for g1 alone.
            assertEquals(!id.equals("g1"), shown(a, R.id.btnVideoCall));
        }
    }

    @Test
    public void meetingCardEventsRefreshOnlyThisSessionsRow() {
        group("g1");
        // c1 is at adapter position 1.
        message("c0", null, 1000, "card 0");
        message("c1", null, 2000, "card 1");
        List<Integer> changed = new ArrayList<>();
        ChatTestSupport.fragment(ChatTestSupport.open("g1", true).get()).threadsRecyclerView.getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeChanged(int start, int count, Object payload) {
                        changed.add(start);
                    }
                });
        ScheduleChannelMeetingUICallback hub = ScheduleChannelMeetingUICallback.getInstance();
        // g2's events come first and must change nothing; g1's three events each refresh row 1,
        // giving [1, 1, 1].
        for (String sid : new String[]{"g2", "g1"}) {
            hub.fireMeetingCardButtonVisibilityChanged(IMProtos.MeetingCardButtonChangeEvent.newBuilder()
                    .setSessionId(sid).setMessageId("c1").build());
            hub.fireMeetingStatusChanged(IMProtos.ChannelMeetingStatus.newBuilder().setSessionId(sid).setMessageId("c1").build());
            hub.fireMeetingMemberChanged(IMProtos.ChannelMeetingEvent.newBuilder().setSessionId(sid).setMessageId("c1").build());
        }
        assertEquals(List.of(1, 1, 1), changed);
    }
}
