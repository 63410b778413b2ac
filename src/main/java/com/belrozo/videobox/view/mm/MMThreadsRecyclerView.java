/*
 * Lists a session's non-reply messages and routes every tap back to the chat screen. refresh gets
 * the session from the listener's MessengerInst and copies its thread roots and standalone
 * messages into items. The adapter draws each item through bind, which builds one spannable text.
 * setUnreadInfo sets the read time behind the "new" markers, and updateMessage and the notify
 * methods redraw rows found by message id. Set the listener before setSessionId: without it there
 * is no messenger, so the list stays empty.
 */
package com.belrozo.videobox.view.mm;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.ptapp.mm.ZoomChatSession;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.zoom.proguard.LinkTypeUtils;
import us.zoom.proguard.MessengerInst;
import us.zoom.proguard.ReactionEmoji;
import us.zoom.videomeetings.R;

/**
 * A session's thread roots and other non-reply messages, one text row each: "sender: text", its reactions and an add-reaction label. Highlighted
 * rows are tinted, the first unread row carries a "new" marker. Tapping the sender, a link, a reaction or the
 * add label, the row (a thread), a long press and scrolling are passed to the {@link OnMessageListener}.
 */
public class MMThreadsRecyclerView extends RecyclerView {
    /** What the list asks of its chat screen. */
    public interface OnMessageListener {
        MessengerInst getMessengerInst();

        boolean handleContactMessage(MMMessageItem item);

        boolean onMessageLinkClick(View view, MMMessageItem item, String url);

        void onClickAddReactionLabel(View view, MMMessageItem item);

        void onReactionLabelClick(View view, MMMessageItem item, ReactionEmoji emoji, boolean add);

        void onThreadClick(MMMessageItem item);

        void onMessageLongClick(View view, MMMessageItem item);

        void animateHeaderVisibility(boolean toShow);
    }

    /**
     * Order matters: email, then web url, then phone. A later match that overlaps an existing link
     * is skipped, so the domain inside an email is not linked a second time.
     */
    private static final Pattern[] LINKS = {Patterns.EMAIL_ADDRESS, Patterns.WEB_URL, Patterns.PHONE};

    private final List<MMMessageItem> items = new ArrayList<>();
    private OnMessageListener listener;
    private String sessionId;
    /**
     * Long.MAX_VALUE means no row counts as unread until setUnreadInfo passes a positive count.
     */
    private long readTime = Long.MAX_VALUE;

    public MMThreadsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Stacking from the end anchors the list to the bottom, so the newest message sits at the
        // bottom even when the list is short.
        layoutManager.setStackFromEnd(true);
        setLayoutManager(layoutManager);
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // 8dp in pixels, doubled for the sides. At density 3 that gives 24 px above and
                // below and 48 px left and right.
                int pad = (int) (8 * getResources().getDisplayMetrics().density);
                row.setPadding(pad * 2, pad, pad * 2, pad);
                row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // Without LinkMovementMethod the ClickableSpans in a row would never receive taps.
                row.setMovementMethod(LinkMovementMethod.getInstance());
                return new ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                bind((TextView) holder.itemView, items.get(position), position);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Reaching the top by scrolling up shows the header's search; scrolling down hides it.
                if (dy != 0 && listener != null) {
                    listener.animateHeaderVisibility(dy < 0 && !canScrollVertically(-1));
                }
            }
        });
    }

    public void setOnMessageListener(OnMessageListener listener) {
        this.listener = listener;
    }

    /** Shows this session's messages (none for null). */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        refresh();
    }

    /** Reloads the messages from the engine's session. */
    public void refresh() {
        // The list is cleared first, so a missing session leaves it empty rather than stale.
        items.clear();
        ZoomMessenger messenger = messenger();
        ZoomChatSession session = messenger == null || sessionId == null ? null : messenger.findSessionById(sessionId);
        for (MMMessageItem m : session == null ? Collections.<MMMessageItem>emptyList() : session.getMessages()) {
            // Replies belong to their thread's screen; the list shows thread roots and other messages.
            if (m.isThread || m.threadId == null || m.threadId.isEmpty() || m.threadId.equals(m.messageId)) {
                // For example, a message with id "m2" and threadId "t1" is a reply and skipped,
                // while one whose threadId is "m2" is kept as a root.
                items.add(m);
            }
        }
        getAdapter().notifyDataSetChanged();
    }

    /** Marks where unread messages start: those from others after readTime (ms). */
    public void setUnreadInfo(int unreadCount, long readTime) {
        // A zero count turns the markers off whatever the time. For example, (3, 1000) marks
        // others' messages newer than 1000, while (0, 1000) marks none.
        this.readTime = unreadCount > 0 ? readTime : Long.MAX_VALUE;
        getAdapter().notifyDataSetChanged();
    }

    /** Redraws the row of this message. */
    public void refreshMessage(MMMessageItem item) {
        if (item != null) {
            updateMessage(item, false);
        }
    }

    /** Puts this copy of a message in its row and redraws it; scroll also brings the row into view. */
    public void updateMessage(MMMessageItem item, boolean scroll) {
        // Rows are matched by message id, so a message the list does not show, such as a reply, is
        // ignored.
        int index = indexOf(item.messageId);
        if (index >= 0) {
            // The row is replaced by the new object so that bind reads the new copy's fields.
            items.set(index, item);
            getAdapter().notifyItemChanged(index);
            if (scroll) {
                scrollToPosition(index);
            }
        }
    }

    /** Scrolls to the thread whose root message has this id. */
    public void scrollToMessage(String threadId) {
        int index = indexOf(threadId);
        if (index >= 0) {
            scrollToPosition(index);
        }
    }

    /**
     * The three meeting notifications only redraw the row; bind rebuilds it from the item's
     * current fields.
     */
    public void notifyMeetingCardButtonChanged(String messageId) {
        redraw(messageId);
    }

    public void notifyMeetingStatusChanged(String messageId) {
        redraw(messageId);
    }

    public void notifyMeetingMemberChanged(String messageId) {
        redraw(messageId);
    }

    private void redraw(String messageId) {
        int index = indexOf(messageId);
        if (index >= 0) {
            getAdapter().notifyItemChanged(index);
        }
    }

    private int indexOf(String messageId) {
        // A null id returns -1 without scanning, and the first row with that id wins.
        for (int i = 0; messageId != null && i < items.size(); i++) {
            if (messageId.equals(items.get(i).messageId)) {
                return i;
            }
        }
        return -1;
    }

    private ZoomMessenger messenger() {
        return listener == null ? null : listener.getMessengerInst().getZoomMessenger();
    }

    private void bind(TextView row, MMMessageItem item, int position) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        // The marker goes on the first row of each run of unread rows. With unread rows at
        // positions 2, 3 and 5, markers appear at 2 and 5.
        if (isUnread(item) && (position == 0 || !isUnread(items.get(position - 1)))) {
            text.append(getResources().getString(R.string.zm_lbl_new_messages)).append('\n');
        }
        if (item.fromJid != null && !item.fromJid.isEmpty()) {
            ZoomMessenger messenger = messenger();
            ZoomBuddy sender = messenger == null ? null : messenger.getBuddyWithJID(item.fromJid);
            // Falls back to the raw JID when the sender cannot be resolved.
            link(text, sender != null ? sender.getScreenName() : item.fromJid, v -> listener.handleContactMessage(item));
            text.append(": ");
        }
        // Link matches are found in the message alone, so their offsets are shifted by start.
        // After "Ann: ", a match at 3..10 becomes a span at 8..15.
        int start = text.length();
        if (item.message != null) {
            text.append(item.message);
            String body = item.message.toString();
            for (Pattern pattern : LINKS) {
                Matcher m = pattern.matcher(body);
                while (m.find()) {
                    int s = start + m.start(), e = start + m.end();
                    String url = m.group();
                    // A phone match is linked only where a tap takes it for a phone number.
                    boolean linked = pattern != Patterns.PHONE
                            || LinkTypeUtils.isPhoneNumber(url.replace("-", "").replace(" ", ""));
                    // getSpans finds links already covering this range, so overlapping matches are
                    // not linked again.
                    if (linked && text.getSpans(s, e, ClickableSpan.class).length == 0) {
                        text.setSpan(span(v -> listener.onMessageLinkClick(v, item, url)), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        for (ReactionEmoji reaction : item.reactions) {
            text.append("  ");
            // Label is the emoji, its count and "*" when the reaction is mine, e.g. "<emoji> 3*".
            link(text, reaction.getEmoji() + " " + reaction.count + (reaction.mine ? "*" : ""),
                    v -> {
                        // The tap asks to add the reaction when it is not mine and to remove it
                        // when it is. The row is then redrawn from the item's reactions.
                        listener.onReactionLabelClick(v, item, reaction, !reaction.mine);
                        refreshMessage(item);
                    });
        }
        text.append("  ");
        link(text, getResources().getString(R.string.zm_lbl_add_reaction), v -> listener.onClickAddReactionLabel(v, item));
        row.setText(text);
        // A colour of 0 is transparent. It clears the tint of a recycled row that was highlighted
        // before.
        row.setBackgroundColor(item.highlighted ? getResources().getColor(R.color.zm_highlight, null) : 0);
        row.setOnClickListener(v -> {
            // A tapped span keeps the text selected (LinkMovementMethod) and has been handled already.
            if (row.getSelectionStart() < 0 && listener != null) {
                listener.onThreadClick(item);
            }
        });
        row.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onMessageLongClick(v, item);
            }
            // Returning true consumes the long press, so the row's click does not fire as well.
            return true;
        });
    }

    private boolean isUnread(MMMessageItem item) {
        // Strictly newer and not mine. With readTime at Long.MAX_VALUE, no message qualifies.
        return item.serverSideTime > readTime && !item.isSentByMe();
    }

    private void link(SpannableStringBuilder text, String label, Consumer<View> onClick) {
        int start = text.length();
        text.append(label);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended right after the label out of the link.
        text.setSpan(span(onClick), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private ClickableSpan span(Consumer<View> onClick) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Every span checks the listener here, which is why the lambdas passed to link
                // call listener without a null check.
                if (listener != null) {
                    onClick.accept(widget);
                }
            }
        };
    }
}
