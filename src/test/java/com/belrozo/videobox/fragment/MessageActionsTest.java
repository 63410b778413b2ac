/*
 * Robolectric tests exercise what a user does to a message in group g1. They cover the long-press
 * menu and each of its picks, reactions and their one-second debounce, tapped links and sender
 * names, jump highlighting, and the forward, info and share-link screens. A fresh engine with
 * buddy Bob and group g1 is built before each test. open() then builds the screen and caches the
 * activity and fragment in a and f. Helpers find rows as TextViews, tap clickable spans by their
 * leading text, and read or pick entries of the latest AlertDialog by label. check runs a compact
 * row notation through buildMessageMenu to pin the action ids each flag combination yields.
 */
package com.belrozo.videobox.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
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
import com.belrozo.videobox.ptapp.ZMsgProtos.ChatAppsMessageShortcuts;
import com.belrozo.videobox.ptapp.ZMsgProtos.OneChatAppShortcut;
import com.belrozo.videobox.ptapp.ZMsgProtos.OneChatAppShortcuts;
import com.belrozo.videobox.ptapp.mm.ZoomGroup;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMMessageItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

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

/** What a user does to a message in the chat screen of group g1 (me, Bob), then the rules beneath. */
// Instrumented so the screen's emoji debounce (System.currentTimeMillis) runs on the looper's clock.
@Config(instrumentedPackages = "com.belrozo.videobox.fragment")
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    /**
     * ADD and REMIND are the visible labels for adding a reaction and for the Remind me entry.
     */
    private static final String THUMB = "\uD83D\uDC4D", HEART = "\u2764\uFE0F", ADD = "Add reaction", REMIND = "Remind me";
    private ZoomMessenger m;
    private MMChatActivity a;
    private IMThreadsFragment f;
    /**
     * How many entries of m.calls tappedLinksAreRouted has already read, so each tap reads only
     * the call it made.
     */
    private int joined;

    /**
     * Also called by check, so each menu row starts from a newly filled engine.
     */
    @Before
    public void fill() {
        m = ChatTestSupport.engine();
        m.addBuddy("b", "Bob");
        m.addGroup("g1", "Team").members.addAll(List.of("me", "b"));
    }

    /**
     * Adds a message from Bob to g1.
     */
    private MMMessageItem msg(String id, String text) {
        return ChatTestSupport.message(m, "g1", id, "b", text);
    }

    private void open() {
        a = ChatTestSupport.open("g1", true).get();
        f = ChatTestSupport.fragment(a);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * idle(0) first lets pending adapter updates bind; the row's item view is itself the TextView.
     */
    private TextView row(int position) {
        idle(0);
        return (TextView) f.threadsRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the clickable part of row i that starts with label. */
    private void tap(int i, String label) {
        // Uses the first clickable span whose text starts with label. With none, it throws
        // AssertionError, which tappedLinksAreRouted uses to show a text is no link.
        TextView row = row(i);
        Spanned text = (Spanned) row.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().startsWith(label)) {
                span.onClick(row);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no " + label + " in " + text);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < dialog().getListView().getCount(); i++) {
            labels.add(dialog().getListView().getItemAtPosition(i).toString());
        }
        return labels;
    }

    /**
     * indexOf gives -1 for a missing label, so the click goes to no real entry.
     */
    private static void pick(String label) {
        shadowOf(dialog()).clickOnItem(labels().indexOf(label));
    }

    /** Opens the plain screen started last, which must show a cls; returns its text. */
    private String screen(Class<?> cls) {
        // The last started intent is run in a SimpleFragmentActivity; its content fragment's view
        // is expected to be a TextView.
        Fragment shown = Robolectric.buildActivity(SimpleFragmentActivity.class, shadowOf(a).getNextStartedActivity())
                .setup().get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(cls, shown.getClass());
        return ((TextView) shown.getView()).getText().toString();
    }

    /** The list ends with Remind me for a message the server has, not for a failed one. */
    @Test
    public void longPressListsTheMenuInOrderAndAPickClosesIt() {
        MMMessageItem item = msg("m1", "hello");
        msg("m2", "unsent").messageState = 4;
        open();
        row(0).performLongClick();
        AlertDialog menu = dialog();
        // The expected list is buildMessageMenu's labels with Remind me added at the end by the
        // long-press dialog.
        List<String> expected = new ArrayList<>(f.buildMessageMenu(a, item).stream().map(MessageMenuItem::getLabel).toList());
        expected.add(REMIND);
        assertEquals(expected, labels());
        // Any pick closes the menu.
        pick(a.getString(R.string.zm_mme_menu_bookmark_274700));
        assertFalse(menu.isShowing());
        row(1).performLongClick();
        // Message m2 has state 4, the failed case, and its menu lacks Remind me.
        assertFalse(labels().contains(REMIND));
    }

    /**
     * id is the message to long-press, label the entry to pick, and effect reads the result
     * compared with expected.
     */
    private record Pick(String id, String label, Supplier<Object> effect, Object expected) {
    }

    private String clip() {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Reads the copy from the app's external files folder of that type; on failure it returns the
     * exception text, so the assertion shows the reason.
     */
    private String saved(String type, File file) {
        try {
            return Files.readString(new File(a.getExternalFilesDir(type), file.getName()).toPath());
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** Each entry, picked from the long-press list of the started screen; toggles show flipped next time. */
    @Test
    public void eachMenuPickDoesWhatItSays() throws IOException {
        File gif = File.createTempFile("pic", ".gif"), clip = File.createTempFile("clip", ".mp4");
        Files.writeString(gif.toPath(), "GIF89a");
        Files.writeString(clip.toPath(), "MP4");
        String url = "https://meet.example/j/123";
        ZoomGroup g = m.getGroupById("g1");
        // admins.add returns true here, and that value is also assigned to g.room and
        // m.channelAdminDeleteMsg.
        g.room = m.channelAdminDeleteMsg = g.admins.add("me"); // Bob's messages: a disabled Remove
        m.addBuddy("bot", "Bot");
        // One shortcut from the bot puts a Poll entry in each message's menu.
        m.chatAppShortcuts = ChatAppsMessageShortcuts.newBuilder().addMessageShortcuts(OneChatAppShortcuts.newBuilder()
                .setRobotJid("bot").addShortcuts(OneChatAppShortcut.newBuilder().setLabel("Poll"))).build();
        msg("t", "hello\nworld");
        ChatTestSupport.message(m, "g1", "o", "me", "mine").fromMe = true;
        MMMessageItem failed = ChatTestSupport.message(m, "g1", "f", "me", "oops");
        failed.fromMe = true;
        failed.messageState = 4;
        msg("c", "/cmd").messageState = 1;
        msg("j", "join " + url).messageType = 21;
        MMMessageItem image = msg("g", "pic"), video = msg("v", "clip");
        image.messageType = 4;
        image.fileName = "a.gif";
        image.localFilePath = gif.getPath();
        video.messageType = 10;
        video.fileName = "clip.mp4";
        video.localFilePath = clip.getPath();
        video.isFileDownloaded = true;
        open();
        // The screen starts with seven rows (t, o, f, c, j, g, v). Remove is disabled for Bob's t,
        // so the count stays 7; deleting o and then c leaves 6 and then 5.
        Supplier<Object> rows = () -> f.threadsRecyclerView.getAdapter().getItemCount();
        // Picks run in order on the same screen, so each toggle's second pick relies on the state
        // the first left.
        for (Pick p : List.of(
                new Pick("t", "Copy", this::clip, "hello\nworld"),
                new Pick("t", "Quote", () -> ((EditText) f.chatInputFragment.getView()).getText().toString(), "> hello\n> world\n"),
                new Pick("t", "Copy link to message", this::clip, "https://chat.example/g1/t"),
                new Pick("t", "Follow thread", () -> m.getThreadDataProvider().isThreadFollowed("g1", "t"), true),
                new Pick("t", "Unfollow thread", () -> m.getThreadDataProvider().isThreadFollowed("g1", "t"), false),
                new Pick("t", "Mark as unread", () -> ((TextView) a.findViewById(R.id.unreadBadgeView)).getText(), "1"),
                new Pick("t", "Mark as read", () -> a.findViewById(R.id.unreadBadgeView).getVisibility(), View.GONE),
                new Pick("t", "Pin", () -> m.pinnedMsgIds, Set.of("t")),
                new Pick("t", "Unpin", () -> m.pinnedMsgIds, Set.of()),
                new Pick("t", "Bookmark", () -> m.bookmarkedMsgIds, Set.of("t")),
                new Pick("t", "Remove bookmark", () -> m.bookmarkedMsgIds, Set.of()),
                new Pick("t", "Poll", () -> m.chatAppRuns.get(0).getMessageId() + " " + m.chatAppRuns.get(0).getLabel(), "t Poll"),
                new Pick("t", "Remove", rows, 7),
                new Pick("j", "Copy URL", this::clip, url),
                new Pick("j", "Join meeting", () -> m.calls.get(0).url, url),
                new Pick("o", "Edit", () -> {
                    ((EditText) shadowOf(dialog()).getView()).setText("mine, edited");
                    // Confirms the edit dialog with the new text.
                    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    // Row 1 is "o"; its rendered text ends with the reaction link.
                    return row(1).getText().toString();
                }, "Me: mine, edited  Add reaction"),
                new Pick("o", "Delete", rows, 6),
                new Pick("f", "Resend", () -> failed.messageState, 3),
                new Pick("c", "Delete", rows, 5),
                new Pick("g", "Save emoji", () -> m.savedEmojis, Set.of(gif.getPath())),
                new Pick("g", "Save image", () -> saved(Environment.DIRECTORY_PICTURES, gif), "GIF89a"),
                new Pick("v", "Save video", () -> saved(Environment.DIRECTORY_MOVIES, clip), "MP4"),
                new Pick("v", "Open in another app", () -> {
                    Intent view = shadowOf(a).getNextStartedActivity();
                    return view.getAction() + " " + view.getType() + " " + view.getData().getScheme();
                }, Intent.ACTION_VIEW + " video/mp4 content"))) {
            // The adapter position is the message's index in the session list.
            MMMessageItem item = m.getMessageById(p.id);
            int position = m.getSessionById("g1").getMessages().indexOf(item);
            // Scrolling first makes sure the row has a bound view holder; RecyclerView returns
            // null for positions that are not laid out.
            f.threadsRecyclerView.scrollToPosition(position);
            row(position).performLongClick();
            // The message lists all labels offered when an entry is missing.
            assertTrue(p.label + " " + labels(), labels().contains(p.label));
            pick(p.label);
            idle(0);
            assertEquals(p.label, p.expected, p.effect.get());
        }
    }

    @Test
    public void reactionsPickAddRemoveLockAndLabelClicks() {
        MMMessageItem item = msg("m1", "hello");
        msg("m2", "unsent").messageState = 4;
        ReactionEmoji heart = new ReactionEmoji(HEART);
        heart.count = 2;
        item.reactions.add(heart);
        open();
        // Row 1 is the failed message; Add reaction opens no dialog there.
        tap(1, ADD);
        assertNull(dialog());
        for (int i = 0; i < 2; i++) { // adds my thumb; a second later the same pick removes it
            tap(0, ADD);
            pick(THUMB);
            // A "*" after the count marks a reaction of mine; the first pass adds THUMB with count
            // 1.
            assertEquals(i == 0, row(0).getText().toString().contains(THUMB + " 1*"));
            // Waiting a full second clears the same-emoji debounce before the next pick.
            idle(1000);
        }
        // Tapping an existing reaction adds mine: 2 becomes 3, marked with "*".
        tap(0, HEART);
        assertEquals("3 true", heart.count + " " + heart.mine);
        assertTrue(row(0).getText().toString().contains(HEART + " 3*"));
        // A second tap takes mine back: 3 becomes 2, with no "*".
        tap(0, HEART);
        assertEquals("2 false", heart.count + " " + heart.mine);
        assertTrue(row(0).getText().toString().contains(HEART + " 2 "));

        // A locked message refuses new reactions with a toast and leaves the list unchanged.
        item.reactionLocked = true;
        tap(0, ADD);
        pick(THUMB);
        assertEquals(a.getString(R.string.zm_lbl_reaction_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(heart), item.reactions);
        // With chat option 2, Add reaction opens no new dialog, so the latest dialog stays the
        // same.
        m.imChatOption = 2;
        AlertDialog last = dialog();
        tap(0, ADD);
        assertEquals(last, dialog());
    }

    /**
     * Also the link rule: meeting, phone and mail are tested and handled without hyphens and spaces, others as is;
     * a short number is no link.
     */
    @Test
    public void tappedLinksAreRouted() {
        // The last number, 555-12, is too short to become a link.
        msg("m1", "https://meet.example/j/123-456 or +1 555-123 4567 or first-last@mail.example or https://docs.example/a-b or 555-12");
        open();
        List<String> done = new ArrayList<>();
        for (String link : new String[] {"https://meet", "+1", "first", "https://docs"}) {
            tap(0, link);
            // Only the meeting link adds to m.calls; the other links start an activity.
            if (m.calls.size() > joined) {
                done.add(m.calls.get(joined++).url);
            } else {
                Intent intent = shadowOf(a).getNextStartedActivity();
                // An intent with a component is the in-app web screen; one without is an implicit
                // intent, reported by action and data.
                done.add(intent.getComponent() != null ? "web " + intent.getBundleExtra("fragmentArgs").getString("url")
                        : intent.getAction() + " " + intent.getData());
            }
        }
        // Meeting 123-456 joins as 123456; the phone number dials as tel:%2B15551234567, with the
        // plus sign encoded; first-last becomes firstlast; the docs link keeps its hyphen.
        assertEquals(List.of("https://meet.example/j/123456", Intent.ACTION_DIAL + " tel:%2B15551234567",
                Intent.ACTION_SENDTO + " mailto:firstlast@mail.example", "web https://docs.example/a-b"), done);
        assertThrows(AssertionError.class, () -> tap(0, "555-12"));
    }

    @Test
    public void tappingASenderInAGroupInsertsAMention() {
        // Tapping the sender with this contact type inserts nothing; only "@Bob " reaches the
        // input.
        m.addBuddy("bot", "Helper").contactType = 1073741824;
        msg("m1", "hi");
        ChatTestSupport.message(m, "g1", "m2", "bot", "beep");
        open();
        tap(0, "Bob");
        tap(1, "Helper");
        assertEquals("@Bob ", ((EditText) f.chatInputFragment.getView()).getText().toString());
    }

    @Test
    public void jumpHighlightsTellsThePanelAndScrollsToTheThreadAfter300ms() {
        for (int i = 0; i < 30; i++) {
            msg("m" + i, "line " + i);
        }
        // m5 is an old message; r1 is a reply in thread m0; e1 is end-to-end encrypted.
        MMMessageItem old = m.getMessageById("m5"), reply = msg("r1", "a reply"), e2e = msg("e1", "secret");
        reply.threadId = "m0";
        reply.isThread = false;
        e2e.isE2E = true;
        open();
        f.scrollToMessage(old);
        // Only the latest jump stays highlighted, and its id is passed to the input panel.
        f.scrollToMessage(reply);
        assertEquals("false true r1", old.highlighted + " " + reply.highlighted + " " + f.chatInputFragment.getJumpMessageId());
        LinearLayoutManager list = (LinearLayoutManager) f.threadsRecyclerView.getLayoutManager();
        // At 250 ms the list has not yet scrolled to the thread root m0 at position 0; by 300 ms
        // it has.
        idle(250);
        assertTrue(list.findFirstVisibleItemPosition() > 0);
        idle(50);
        assertEquals(0, list.findFirstVisibleItemPosition());

        m.connectionStatus = 2;
        // With connection status 2 an encrypted target shows the not-ready toast and is not
        // highlighted.
        f.scrollToMessage(e2e);
        assertEquals(a.getString(R.string.zm_msg_e2e_not_ready), ShadowToast.getTextOfLatestToast());
        assertFalse(e2e.highlighted);
        m.connectionStatus = 1;
        // Once the connection status is 1 the jump succeeds and the previous highlight is cleared.
        f.scrollToMessage(e2e);
        assertEquals("true false", e2e.highlighted + " " + reply.highlighted);
    }

    @Test
    public void forwardAndInfoOpenTheirScreensAndShareLinkShowsImageAndLink() {
        MMMessageItem item = msg("m1", "hello");
        open();
        row(0).performLongClick();
        // Share opens the forward screen, whose text lists its arguments.
        pick(a.getString(R.string.zm_btn_share));
        String forward = screen(MMForwardFragment.class);
        assertTrue(forward, forward.contains("message: hello\nmessageId: m1\nsessionId: g1"));
        f.openMessageInfo(item);
        String info = screen(MMMessageInfoFragment.class);
        assertTrue(info, info.contains("isGroup: true\nmessage: hello\nmessageId: m1\nsessionId: g1"));
        // The dialog's message is the image path and the link, one per line.
        f.showShareLinkDialog("/img/welcome.png", "https://join.example/abc");
        idle(0);
        assertEquals("/img/welcome.png\nhttps://join.example/abc", shadowOf(dialog()).getMessage().toString());
    }

    /**
     * Row "screen flags : action ids": on screen g (group g1), r (g1 restricted) or b (Bob), in a fresh engine, a
     * sent text from Bob changed by the flags gets a menu with these action ids.
     */
    private List<MessageMenuItem> check(Map<Character, IMThreadsFragment> screens, String row) {
        // Resets m to a freshly filled engine for each row.
        fill();
        IMThreadsFragment screen = screens.get(row.charAt(0));
        // The test message x is from Bob, in the session of the chosen screen.
        MMMessageItem it = ChatTestSupport.message(m, screen.sessionId, "x", "b", "hi");
        ZoomGroup g = m.getGroupById("g1");
        String[] parts = row.split(":");
        // Flags follow the screen letter, and r rows get " restricted" appended. For "g : ...",
        // the part before ":" trims to "", which gives the single flag "" handled by the empty
        // case.
        for (String flag : (parts[0].substring(1) + (row.charAt(0) == 'r' ? " restricted" : "")).trim().split(" +")) {
            switch (flag) {
                case "" -> { }
                case "own" -> it.fromMe = true;
                case "e2e" -> it.isE2E = true;
                case "special" -> it.specialFlags = 1;
                case "gone" -> it.isDeletedThread = true;
                case "dl" -> it.isFileDownloaded = true;
                case "join" -> it.message = "join https://meet.example/j/123";
                case "marked" -> {
                    m.pinnedMsgIds.add("x");
                    m.bookmarkedMsgIds.add("x");
                    m.markedUnreadMsgIds.add("x");
                    m.getThreadDataProvider().setThreadFollowed("g1", "x", true);
                }
                case "e2eEdit" -> m.e2eCanEditMessage = true;
                case "myE2E" -> m.e2eMyOption = 2;
                case "noCopy" -> m.msgCopyOption = 0;
                case "noFwd" -> m.fileAndTextMsgOption = 0;
                case "noRec" -> m.recordMessageEnabled = false;
                case "restricted" -> m.restrictedSessions.add("g1");
                case "admin" -> g.room = m.channelAdminDeleteMsg = g.admins.add("me");
                case "ann" -> g.announcement = true;
                case "room" -> m.getBuddyWithJID("b").room = true;
                case "off" -> m.getBuddyWithJID("b").accountStatus = 1;
                case "blocked" -> m.blockedJids.add("b");
                case "apps" -> {
                    m.addBuddy("bot", "Bot").localPicturePath = "/bot.png";
                    m.chatAppShortcuts = ChatAppsMessageShortcuts.newBuilder().addMessageShortcuts(OneChatAppShortcuts
                            .newBuilder().setRobotJid("bot")
                            .addShortcuts(OneChatAppShortcut.newBuilder().setLabel("Poll").setIconLocalPath("/p.png"))
                            .addShortcuts(OneChatAppShortcut.newBuilder().setLabel("Todo"))).build();
                }
                // tNN sets the type, sNN sets the state, and any other flag such as "f=a.gif" sets
                // file name and path from its third character on.
                default -> {
                    switch (flag.charAt(0)) {
                        case 't' -> it.messageType = Integer.parseInt(flag.substring(1));
                        case 's' -> it.messageState = Integer.parseInt(flag.substring(1));
                        default -> it.fileName = it.localFilePath = flag.substring(2); // f=name
                    }
                }
            }
        }
        List<MessageMenuItem> menu = screen.buildMessageMenu(screen.requireActivity(), it);
        // Action ids become strings joined by spaces and are compared with the text after ":". "g
        // t44 s4 :" splits into one part because trailing empty strings are dropped, so it expects
        // "".
        List<String> actions = menu.stream().map(e -> "" + e.getAction()).toList();
        assertEquals(row, parts.length > 1 ? parts[1].trim() : "", String.join(" ", actions));
        return menu;
    }

    @Test
    public void menuEntriesFollowMessageTypeAndState() {
        open();
        IMThreadsFragment buddy = ChatTestSupport.fragment(ChatTestSupport.open("b", false).get());
        m.restrictedSessions.add("g1");
        Map<Character, IMThreadsFragment> s = Map.of('g', f, 'b', buddy,
                'r', ChatTestSupport.fragment(ChatTestSupport.open("g1", true).get()));
        for (String row : new String[] {
                "g : 21 22 60 6 18 33 39 51 3", "g marked : 21 22 63 6 18 36 42 54 3",
                "g own : 21 60 6 24 72 3", "g own e2e : 21 60 6 72", "g own e2e s7 e2eEdit : 21 60 6 24 72",
                "g own s4 : 69 21 75", "g t44 s4 :", "g s1 : 21 22 75", "g special : 60 6 3",
                "g noCopy : 60 6 33 39 51 3", "g t59 noFwd : 21 22 60 6 33 39 51 3", "g t67 : 60 6 33 39 51 3",
                "g admin : 21 22 60 6 18 33 39 51 72 3", "g ann : 21 18 33 51", "g t99 gone : 6 60",
                "r : 21 60 6 18 33 39 51", "r own : 21 60 6", "r t4 f=a.gif : 60 6 33 39 51 27",
                "b room : 21 22 18 33 51 3", "b off : 21 60 18 33 51 3", "b own blocked : 21 60 3",
                "g t4 f=a.gif : 9 30 60 6 33 39 51 27 3", "g t4 f=a.gif myE2E : 60 6 33 39 51 27 3",
                "g t4 s4 : 69 27 75", "g t2 f=v.m4a noRec : 60 6 33 39 51 3",
                "g t10 f=clip.mp4 dl : 9 60 6 33 39 51 19 57 3", "g t21 join : 12 78 39", "g t29 : 51", "g t39 : 9",
                "g t32 : 60 6 33 51 30 27 3", "g t37 : 9 60 6 33 39 51 3", "g t41 : 60 33 21 51",
                "g t62 : 60 6 33 39 51", "g t64 : 33 51", "g t66 : 6 33 39 51 60 3", "g t69 : 60 6 33 39 51 3",
                "g t76 : 60 6 33 39 3", "g t80 : 6", "g t6 : 3"}) {
            check(s, row);
        }
        // The apps flag appends two entries with action 81, one per shortcut, at indexes 9 and 10.
        List<MessageMenuItem> apps = check(s, "g apps : 21 22 60 6 18 33 39 51 3 81 81");
        assertEquals("/p.png /bot.png", apps.get(9).getIconPath() + " " + apps.get(10).getIconPath());
        // A null message yields a null menu.
        assertNull(f.buildMessageMenu(a, null));
    }

    @Test
    public void aSecondTapOnTheSameEmojiWithinASecondIsDropped() {
        MMMessageItem x = msg("x", "hi"), y = msg("y", "hi");
        open();
        // The first THUMB tap opens a one-second window for that emoji, whatever the message.
        f.onEmojiClick(null, 0, x, THUMB);
        idle(800);
        f.onEmojiClick(null, 0, y, THUMB); // same emoji on another message: dropped
        // A different emoji is not debounced, so y gets HEART and its count becomes 1.
        f.onEmojiClick(null, 1, y, HEART);
        assertEquals(1, y.reactions.size());
        idle(200);
        // At 1000 ms the window has passed, and THUMB on y is accepted.
        f.onEmojiClick(null, 0, y, THUMB);
        assertEquals(2, y.reactions.size());

        x.reactionLocked = true;
        f.onEmojiClick(null, 1, x, HEART); // a locked tap starts the window too
        x.reactionLocked = false;
        f.onEmojiClick(null, 1, x, HEART);
        // The refused locked tap at 1000 ms opened HEART's window, so the unlocked tap right after
        // is dropped.
        assertEquals(1, x.reactions.size());
        idle(1000);
        // A second later the same tap is accepted, making two reactions on x.
        f.onEmojiClick(null, 1, x, HEART);
        assertEquals(2, x.reactions.size());
    }
}
