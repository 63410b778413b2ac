package com.belrozo.videobox.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.belrozo.videobox.ChatTestSupport;
import com.belrozo.videobox.MMChatActivity;
import com.belrozo.videobox.SimpleFragmentActivity;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMMessageItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import us.zoom.proguard.MessageMenuItem;
import us.zoom.proguard.ReactionEmoji;
import us.zoom.videomeetings.R;

/** Issue 7: what a user does to a message in the started chat screen. */
// Instrumented so the screen's emoji debounce (System.currentTimeMillis) runs on the looper's clock.
@Config(instrumentedPackages = "com.belrozo.videobox.fragment")
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    private ZoomMessenger m;
    private MMChatActivity a;
    private IMThreadsFragment f;

    @Before
    public void setUp() {
        m = ChatTestSupport.engine();
        m.addBuddy("b", "Bob");
        m.addGroup("g1", "Team").members.addAll(List.of("me", "b"));
    }

    private MMMessageItem msg(String id, String from, CharSequence text) {
        MMMessageItem item = new MMMessageItem();
        item.sessionId = "g1";
        item.messageId = id;
        item.threadId = id;
        item.isThread = true;
        item.fromJid = from;
        item.message = text;
        item.messageState = 3;
        item.serverSideTime = 1000L * (m.getSessionById("g1").getMessages().size() + 1);
        m.getSessionById("g1").getMessages().add(item);
        return item;
    }

    private void open() {
        a = ChatTestSupport.open("g1", true).get();
        f = ChatTestSupport.fragment(a);
    }

    private TextView row(int position) {
        f.threadsRecyclerView.measure(1000, 5000);
        f.threadsRecyclerView.layout(0, 0, 1000, 5000);
        return (TextView) f.threadsRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the clickable part of the row whose text starts with label. */
    private void tap(TextView row, String label) {
        Spanned text = (Spanned) row.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().startsWith(label)) {
                span.onClick(row);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in " + text);
    }

    private static List<String> labels(AlertDialog dialog) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            labels.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        return labels;
    }

    /** Opens the plain screen the chat screen started last, which must be a cls; returns its text. */
    private String screen(Class<?> cls) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        Fragment shown = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(cls, shown.getClass());
        return ((TextView) shown.getView()).getText().toString();
    }

    @Test
    public void longPressListsTheMenuInOrderAndAPickClosesIt() {
        MMMessageItem item = msg("m1", "b", "hello");
        open();
        row(0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<String> expected = new ArrayList<>();
        for (MessageMenuItem entry : f.buildMessageMenu(a, item)) {
            expected.add(entry.getLabel());
        }
        assertEquals(expected, labels(dialog));
        shadowOf(dialog).clickOnItem(expected.indexOf(a.getString(R.string.zm_mme_menu_bookmark_274700)));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reactionsPickAddRemoveLockAndLabelClicks() {
        MMMessageItem item = msg("m1", "b", "hello");
        msg("m2", "b", "unsent").messageState = 4;
        ReactionEmoji heart = new ReactionEmoji("\u2764\uFE0F");
        heart.count = 2;
        item.reactions.add(heart);
        open();
        tap(row(1), "Add reaction");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(row(0), "Add reaction");
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\uD83D\uDC4D", labels(picker).get(0));
        shadowOf(picker).clickOnItem(0);
        assertTrue(row(0).getText().toString().contains("\uD83D\uDC4D 1*"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(row(0), "Add reaction");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(row(0).getText().toString().contains("\uD83D\uDC4D"));

        tap(row(0), "\u2764\uFE0F 2");
        assertTrue(heart.mine);
        assertEquals(3, heart.count);
        tap(row(0), "\u2764\uFE0F");
        assertFalse(heart.mine);

        item.reactionLocked = true;
        tap(row(0), "Add reaction");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(a.getString(R.string.zm_lbl_reaction_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(1, item.reactions.size());

        m.imChatOption = 2;
        AlertDialog last = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        tap(row(0), "Add reaction");
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tappedLinksAreRouted() {
        msg("m1", "b", "https://meet.example/j/123456 or 5551234567 or bob@mail.example or https://docs.example/page");
        open();
        tap(row(0), "https://meet.example/j/123456");
        assertEquals("https://meet.example/j/123456", m.calls.get(0).url);
        tap(row(0), "5551234567");
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:5551234567", dial.getAction() + " " + dial.getData());
        tap(row(0), "bob@mail.example");
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:bob@mail.example", mail.getAction() + " " + mail.getData());
        tap(row(0), "https://docs.example/page");
        assertTrue(screen(WebPageFragment.class).contains("url: https://docs.example/page"));
    }

    @Test
    public void tappingASenderInAGroupInsertsAMention() {
        m.addBuddy("bot", "Helper").contactType = 1073741824;
        msg("m1", "b", "hi");
        msg("m2", "bot", "beep");
        open();
        tap(row(0), "Bob");
        tap(row(1), "Helper");
        assertEquals("@Bob ", ((EditText) f.chatInputFragment.getView()).getText().toString());
    }

    @Test
    public void jumpHighlightsTellsThePanelAndScrollsToTheThreadAfter300ms() {
        for (int i = 0; i < 30; i++) {
            msg("m" + i, "b", "line " + i);
        }
        MMMessageItem reply = msg("r1", "b", "a reply");
        reply.threadId = "m0";
        reply.isThread = false;
        MMMessageItem e2e = msg("e1", "b", "secret");
        e2e.isE2E = true;
        open();
        LinearLayoutManager list = (LinearLayoutManager) f.threadsRecyclerView.getLayoutManager();
        MMMessageItem old = m.getMessageById("m5");
        f.scrollToMessage(old);
        f.scrollToMessage(reply);
        assertFalse(old.highlighted);
        assertTrue(reply.highlighted);
        assertEquals("r1", f.chatInputFragment.getJumpMessageId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertTrue(shown(list) > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, shown(list));

        m.connectionStatus = 2;
        f.scrollToMessage(e2e);
        assertEquals(a.getString(R.string.zm_msg_e2e_not_ready), ShadowToast.getTextOfLatestToast());
        assertFalse(e2e.highlighted);
        m.connectionStatus = 1;
        f.scrollToMessage(e2e);
        assertTrue(e2e.highlighted);
        assertFalse(reply.highlighted);
    }

    /** First row on screen, after a layout pass in a 300 px high list. */
    private int shown(LinearLayoutManager list) {
        f.threadsRecyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        f.threadsRecyclerView.layout(0, 0, 1000, 300);
        return list.findFirstVisibleItemPosition();
    }

    @Test
    public void forwardAndInfoOpenTheirScreensAndShareLinkShowsImageAndLink() {
        MMMessageItem item = msg("m1", "b", "hello");
        open();
        row(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(labels(menu).indexOf(a.getString(R.string.zm_btn_share)));
        String forward = screen(MMForwardFragment.class);
        assertTrue(forward, forward.contains("message: hello\nmessageId: m1\nsessionId: g1"));
        f.openMessageInfo(item);
        String info = screen(MMMessageInfoFragment.class);
        assertTrue(info, info.contains("isGroup: true\nmessage: hello\nmessageId: m1\nsessionId: g1"));
        f.showShareLinkDialog("/img/welcome.png", "https://join.example/abc");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("/img/welcome.png\nhttps://join.example/abc", shadowOf(share).getMessage().toString());
    }
}
