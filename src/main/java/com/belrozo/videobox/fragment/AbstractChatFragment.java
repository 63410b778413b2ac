/*
 * Base of the chat screens: onCreate reads the group id or buddy JID, and onCreateView derives the
 * session's flags from the messenger before handing title bar, theme, badge and input panel to the
 * abstract hooks a subclass fills in. The messenger is fetched anew on each query, so group(),
 * buddy() and the id-set checks follow the engine's current state and give null or false while it
 * is absent. A long press shows the subclass's menu plus Remind me in a dialog, and
 * onMessageMenuPick turns the picked action code into a messenger call, an id-set change or a
 * local action.
 */
package com.belrozo.videobox.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrozo.videobox.model.ZmBuddyMetaInfo;
import com.belrozo.videobox.ptapp.IMProtos;
import com.belrozo.videobox.ptapp.ZMsgProtos;
import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.ptapp.mm.ZoomChatSession;
import com.belrozo.videobox.ptapp.mm.ZoomGroup;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.util.ThreadActionHelper;
import com.belrozo.videobox.util.ThreadUnreadHelper;
import com.belrozo.videobox.view.mm.MMContentMessageAnchorInfo;
import com.belrozo.videobox.view.mm.MMMessageItem;
import com.belrozo.videobox.view.mm.MMThreadsRecyclerView;
import com.belrozo.videobox.view.mm.sticker.PMCStickerPopup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import us.zoom.core.helper.ZMLog;
import us.zoom.proguard.ChatOption;
import us.zoom.proguard.ChatSessionRequest;
import us.zoom.proguard.IMMessageHelper;
import us.zoom.proguard.IMNavigationHelper;
import us.zoom.proguard.MessageMenuItem;
import us.zoom.proguard.NavContext;
import us.zoom.proguard.PersistentMeetingInfo;
import us.zoom.proguard.ReactionEmoji;
import us.zoom.proguard.WebPageHelper;
import us.zoom.proguard.ZmFileUtils;
import us.zoom.proguard.ZmMimeTypeUtils;
import us.zoom.proguard.ZmToast;
import us.zoom.videomeetings.R;

/**
 * Base of a chat screen for the group (argument {@code IMNavigationHelper.EXTRA_GROUP_ID}) or buddy
 * ({@code EXTRA_BUDDY_JID}) it was opened with; argument "anchorMsg" opens it read-only at a message, with the
 * jump button. The view is built in a fixed order (see onCreateView); membership, posting rights and message
 * state are read from the engine.
 */
public abstract class AbstractChatFragment extends Fragment implements View.OnClickListener,
        MMChatInputFragment.OnMessageActionListener, MMThreadsRecyclerView.OnMessageListener {

    /** The "Remind me" entry that ends a message's menu. */
    private static final int ACTION_REMIND_ME = 84;
    /**
     * The five choices of the add-reaction picker, in the order shown; a pick's index selects the
     * string handed to onEmojiClick.
     */
    private static final String[] EMOJIS = {"\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83C\uDF89"};

    /**
     * The group id in a group chat, else the buddy JID. It is also the id used for the restricted,
     * thread, lock and link lookups.
     */
    protected String sessionId;
    protected String groupId;
    protected String buddyJid;
    protected String phoneNumber;
    /** Context of "copy link" entries: the session id. */
    protected String linkContext;
    protected ZmBuddyMetaInfo buddyInfo;
    /**
     * Set from the messenger in onCreateView; without a messenger they keep their false defaults.
     */
    protected boolean isGroup, isSelfChat, isPmcGroup, isE2eEnabled, isRestricted, isPinMessageEnabled;
    protected MMContentMessageAnchorInfo anchorMsg;
    protected ChatInputPanelFragment chatInputFragment;
    protected MMThreadsRecyclerView threadsRecyclerView;
    protected ThreadUnreadHelper threadUnreadHelper;
    /** The messenger, which keeps the reminders. */
    protected ZoomMessenger remindManager;
    protected PMCStickerPopup pmcBubble;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /** Last tap time per emoji; keys are stored as plain strings, so styled text finds them too. */
    protected final HashMap<CharSequence, Long> emojiClickTimes = new HashMap<CharSequence, Long>() {
        @Override
        public Long get(Object key) {
            // A SpannableString and a String with the same characters are not equal as keys.
            // Converting both to String lets a lookup with either find the entry stored by the
            // other.
            return super.get(key == null ? null : key.toString());
        }

        @Override
        public Long put(CharSequence key, Long value) {
            return super.put(key == null ? null : key.toString(), value);
        }
    };
    /**
     * The fragment's own argument bundle, kept for the input panel.
     */
    protected Bundle inputPanelArgs;
    protected ThreadActionHelper threadActions = new ThreadActionHelper();
    protected MMMessageItem highlightedItem;
    protected TextView unreadBadgeView;
    private View titleBarView;

    protected abstract void refreshTitleAndButtons();

    protected abstract void initInputFragment(String sessionId);

    protected abstract ThreadUnreadHelper createMessageHelper();

    protected abstract void onViewClick(View v);

    protected abstract String getFragmentTag();

    protected abstract View createTitleBarView();

    protected abstract String getLogTag();

    protected abstract int getLayoutResId();

    protected abstract ChatSessionRequest createSessionRequest(String requestText, String gifImgPath);

    /**
     * Used for one-to-one chats, while loadGroupSession serves groups. Either may return null, and
     * the list then falls back to the argument id.
     */
    protected abstract ZoomChatSession createChatSession(ZoomMessenger zoomMessenger);

    /**
     * The forward actions of the message menu call this with a null emoji.
     */
    protected abstract boolean forwardMessage(Fragment parentFragment, MMMessageItem messageItem, ReactionEmoji emoji);

    protected abstract ZoomChatSession loadGroupSession(ZoomMessenger zoomMessenger);

    /** The long-press menu of a message; null for none. */
    protected abstract ArrayList<MessageMenuItem> buildMessageMenu(FragmentActivity context, MMMessageItem item);

    protected abstract void updateUnreadBadge();

    /**
     * Called at the end of onCreateView only when an anchor message came with the arguments.
     */
    protected abstract void showJumpButton();

    /**
     * Runs when the Remind me entry that onMessageLongClick appends is picked.
     */
    protected abstract void onRemindMeClick(MMMessageItem msg);

    protected abstract void updateMeetingInfo();

    protected abstract int getTitleBarHeight();

    protected abstract void applyThemeColors();

    protected abstract void showShareLinkDialog(String image, String url);

    protected abstract void updateMeetingVisibility(boolean isFromGroup, PersistentMeetingInfo meetingInfo);

    /**
     * autoOpenKeyboard is true from the menu's open-thread action and false from a plain thread
     * tap.
     */
    protected abstract void onOpenThread(MMMessageItem messageItem, boolean autoOpenKeyboard);

    protected abstract void updateBackButtons(Configuration newConfig);

    public abstract NavContext getNavContext();

    public abstract ChatOption getChatOption();

    public abstract void updatePresenceStatus();

    public abstract void onEmojiClick(View v, int position, MMMessageItem messageItem, CharSequence emoji);

    public abstract void openMessageInfo(MMMessageItem msgItem);

    /**
     * This and the next three PMC hooks do nothing here; a subclass overrides the ones it needs.
     */
    protected void onPmcOpenTeamChatInfo(IMProtos.PMCOpenTeamChatInfo open) {
    }

    protected void onPmcCheckInTeamChatResp(ZMsgProtos.PMCCheckInTeamChatRespResult checkinResp) {
    }

    protected void onPmcOpenTeamChatResp(ZMsgProtos.PMCOpenTeamChatRespResult openResp) {
    }

    protected void onPmcTeamChatUpdated(ZMsgProtos.PMCTeamChatUpdatedInfo updatedInfo) {
    }

    protected boolean isChatEnabled() {
        return getChatOption().isChatEnable();
    }

    /**
     * Both the title bar's back and the system back key end here; by default the screen closes
     * without a result.
     */
    protected void onClickBack() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MMChatActivity passes the intent's extras, which can be null. An empty bundle then
        // leaves each id null instead of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        groupId = args.getString(IMNavigationHelper.EXTRA_GROUP_ID);
        buddyJid = args.getString(IMNavigationHelper.EXTRA_BUDDY_JID);
        // A non-empty group id decides: when both ids are present, the screen is a group chat
        // keyed by the group id.
        isGroup = !TextUtils.isEmpty(groupId);
        sessionId = isGroup ? groupId : buddyJid;
        linkContext = sessionId;
        anchorMsg = (MMContentMessageAnchorInfo) args.getSerializable("anchorMsg");
        inputPanelArgs = args;
        // The system back key closes the screen the way the title bar's back button does.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onClickBack();
            }
        });
    }

    /**
     * Inflates the layout, puts the title bar in its slot, builds the list and the unread helper, loads the
     * session, then themes, titles, the badge, the input panel and (PMC groups) the meeting.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(getLayoutResId(), container, false);
        titleBarView = createTitleBarView();
        // A subclass may return no title bar; isTitleHidden then reports true and no call button
        // is wired. The call button's clicks go through onClick to onViewClick.
        if (titleBarView != null) {
            ((ViewGroup) view.findViewById(R.id.titleBarSlot)).addView(titleBarView);
            titleBarView.findViewById(R.id.btnPhoneCall).setOnClickListener(this);
        }
        unreadBadgeView = view.findViewById(R.id.unreadBadgeView);
        threadsRecyclerView = view.findViewById(R.id.threadsRecyclerView);
        threadsRecyclerView.setOnMessageListener(this);
        threadUnreadHelper = createMessageHelper();
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        // The same messenger object doubles as the reminder store.
        remindManager = messenger;
        // Without a messenger none of the session flags are set, and the list gets no session id
        // here.
        if (messenger != null) {
            ZoomGroup group = isGroup ? messenger.getGroupById(groupId) : null;
            ZoomBuddy myself = messenger.getMyself();
            isPmcGroup = group != null && group.isPMCGroup();
            // A one-to-one chat whose JID equals my own is a chat with myself.
            isSelfChat = !isGroup && myself != null && myself.getJid().equals(buddyJid);
            buddyInfo = isGroup ? null : ZmBuddyMetaInfo.fromZoomBuddy(messenger.getBuddyWithJID(buddyJid), getMessengerInst());
            // True only when the messenger's option returns 2.
            isE2eEnabled = messenger.e2eGetMyOption() == 2;
            isRestricted = isRestrictedSession(sessionId);
            isPinMessageEnabled = messenger.pinMessageEnabled;
            // The session's own id is used when the engine has a session; otherwise the argument
            // id is used.
            ZoomChatSession session = isGroup ? loadGroupSession(messenger) : createChatSession(messenger);
            threadsRecyclerView.setSessionId(session != null ? session.getSessionId() : sessionId);
        }
        // The sticker popup exists only for PMC groups, so pmcBubble stays null elsewhere.
        if (isPmcGroup) {
            pmcBubble = new PMCStickerPopup(inflater.getContext());
        }
        // These hooks run even without a messenger and then see the flags at their defaults. The
        // input panel gets the argument session id.
        applyThemeColors();
        refreshTitleAndButtons();
        updateUnreadBadge();
        initInputFragment(sessionId);
        if (isPmcGroup) {
            updateMeetingInfo();
        }
        // Opening at an anchor message adds the jump button.
        if (anchorMsg != null) {
            showJumpButton();
        }
        return view;
    }

    /** Reloads the list, so messages added while away (or since the view was built) show. */
    @Override
    public void onStart() {
        super.onStart();
        threadsRecyclerView.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause counts as disappearing, so onFragmentDisappear runs whenever the screen
        // leaves the foreground.
        onFragmentDisappear();
    }

    /** The screen went out of sight. */
    public void onFragmentDisappear() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateBackButtons(newConfig);
    }

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    /** 1: the host activity's manager; 2: the manager that holds the input panel in R.id.panelActions. */
    protected FragmentManager getFragmentManagerByType(int type) {
        // Type 1 gives null once the fragment is detached from the activity. Type 2 works only
        // while the fragment is added, since the child manager can't be had before attachment, and
        // any other type gives null.
        if (type == 1) {
            return getActivity() == null ? null : getActivity().getSupportFragmentManager();
        }
        return type == 2 && isAdded() ? getChildFragmentManager() : null;
    }

    /** Closes the screen: pops it when on a back stack, else finishes its activity, else removes it. */
    public void finishFragment(boolean resultOk) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Only a positive close sets RESULT_OK; otherwise the activity's result is left as it is,
        // and that result reaches a caller that used startActivityForResult.
        if (resultOk) {
            activity.setResult(FragmentActivity.RESULT_OK);
        }
        FragmentManager manager = getParentFragmentManager();
        // Example: opened by SimpleFragmentActivity straight into its content, with no back stack
        // and no parent fragment, the screen finishes the activity. As a child fragment outside
        // any back stack it is removed instead, with state loss allowed so a removal after state
        // saving doesn't throw.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else if (getParentFragment() == null) {
            activity.finish();
        } else {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public void dismiss() {
        finishFragment(false);
    }

    protected boolean isTitleHidden() {
        return titleBarView == null;
    }

    /**
     * Null in a one-to-one chat or without a messenger; looked up again on each call.
     */
    private ZoomGroup group() {
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        return messenger == null || !isGroup ? null : messenger.getGroupById(groupId);
    }

    /**
     * Null in a group chat or without a messenger.
     */
    private ZoomBuddy buddy() {
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        return messenger == null || isGroup ? null : messenger.getBuddyWithJID(buddyJid);
    }

    /** The group's name, else the buddy's, else the id. */
    protected String getDefaultTitle() {
        ZoomGroup group = group();
        ZoomBuddy buddy = buddy();
        String name = group != null ? group.getGroupName() : buddy != null ? buddy.getScreenName() : null;
        // Example: a group with an empty name gets its group id as the title; with no name and no
        // session id the title is empty.
        return TextUtils.isEmpty(name) ? (sessionId == null ? "" : sessionId) : name;
    }

    /** Names of up to maxCount members of a group chat without a name, for its title; null otherwise. */
    protected IMProtos.MucNameList getMucNameList(boolean skipMyself, int maxCount) {
        ZoomGroup group = group();
        // Named groups and one-to-one chats get null.
        if (group == null || !TextUtils.isEmpty(group.getGroupName())) {
            return null;
        }
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        IMProtos.MucNameList.Builder names = IMProtos.MucNameList.newBuilder();
        // Members are taken in the group's order. Unknown buddies, me when skipMyself is set, and
        // anyone past maxCount are left out. Example: maxCount 2, skipMyself, members me, a, b, c
        // gives a and b.
        for (String jid : group.getMembers()) {
            ZoomBuddy member = messenger.getBuddyWithJID(jid);
            if (names.getMembersCount() < maxCount && member != null && !(skipMyself && jid.equals(messenger.myJid))) {
                names.addMembers(member.getScreenName());
            }
        }
        return names.build();
    }

    protected boolean isAnnouncement() {
        ZoomGroup group = group();
        return group != null && group.isAnnouncement();
    }

    protected boolean isAnnouncementAdmin() {
        ZoomGroup group = group();
        // Reached only when isAnnouncement found the group, so both the group and the messenger
        // are present here.
        return isAnnouncement() && group.admins.contains(getMessengerInst().getZoomMessenger().myJid);
    }

    /** In a group: I am a member; a one-to-one chat always counts. */
    protected boolean isChannelMember() {
        ZoomGroup group = group();
        // && binds tighter: one-to-one chats pass, and a group needs the group found and me in it.
        return !isGroup || group != null && group.amIInGroup();
    }

    /** Chat is on and, one-to-one, the buddy (when known) can chat. */
    protected boolean canChat() {
        ZoomBuddy buddy = buddy();
        // Without a known buddy (group chat, unknown JID, no messenger), only the chat option
        // decides.
        return isChatEnabled() && (buddy == null || buddy.isContactCanChat());
    }

    /**
     * This check and the four like it below look an id up in one of the messenger's sets,
     * answering false when there is no messenger.
     */
    protected boolean isRestrictedSession(String sessionId) {
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        return messenger != null && messenger.restrictedSessions.contains(sessionId);
    }

    protected boolean isThreadAllowed() {
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        return messenger != null && messenger.threadAllowedSessions.contains(sessionId);
    }

    protected boolean isInputLocked() {
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        return messenger != null && messenger.lockedSessions.contains(sessionId);
    }

    protected boolean isPinned(MMMessageItem item) {
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        // Pins and bookmarks are keyed by message id alone, not by session.
        return messenger != null && messenger.pinnedMsgIds.contains(item.messageId);
    }

    protected boolean isBookmarked(MMMessageItem item) {
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        return messenger != null && messenger.bookmarkedMsgIds.contains(item.messageId);
    }

    /** Marked unread by me, so the menu offers "mark as read". */
    protected boolean isMarkedRead(MMMessageItem item) {
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        return messenger != null && messenger.markedUnreadMsgIds.contains(item.messageId);
    }

    protected boolean hasMyReaction(MMMessageItem item, CharSequence emoji) {
        for (ReactionEmoji reaction : item.reactions) {
            // Only reactions flagged as mine count. contentEquals compares characters, so a styled
            // emoji matches its plain form.
            if (reaction.mine && reaction.getEmoji().contentEquals(emoji)) {
                return true;
            }
        }
        return false;
    }

    /** Drops the list's copy of the messages; the session load fills it again. */
    protected void initMessageCache() {
        threadsRecyclerView.setSessionId(null);
    }

    protected void joinPmcMeeting() {
        ZoomGroup group = group();
        // Joins only when the group has persistent meeting info that reports itself valid;
        // otherwise nothing happens.
        PersistentMeetingInfo meeting = group == null ? null : group.getPersistentMeetingInfo(false);
        if (meeting != null && meeting.isValid()) {
            openMeetingUrl(meeting.getJoinUrl());
        }
    }

    protected void openMeetingUrl(String url) {
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        if (messenger != null) {
            // Nothing happens without a messenger.
            messenger.joinMeeting(url);
        }
    }

    protected void openEmailUrl(String url) {
        try {
            // A bare address gets the mailto: scheme put in front; one that already has it is used
            // as is. With no app for SENDTO the tap does nothing.
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url.startsWith("mailto:") ? url : "mailto:" + url)));
        } catch (ActivityNotFoundException e) {
            // no mail app
        }
    }

    protected void handleOtherLink(String url) {
        WebPageHelper.open(this, url, url);
    }

    /** A plain emoji picker; a pick goes to onEmojiClick with its index. */
    protected void showAddReactionDialog(View view, MMMessageItem item) {
        // The index of the tapped row is passed on together with its emoji string.
        new AlertDialog.Builder(requireContext()).setTitle(R.string.zm_lbl_add_reaction)
                .setItems(EMOJIS, (dialog, which) -> onEmojiClick(view, which, item, EMOJIS[which])).show();
    }

    protected void handleLockedEmoji() {
        ZmToast.show(requireContext(), getString(R.string.zm_lbl_reaction_locked));
    }

    /** A short fade on the view that changed a reaction. */
    protected void onEmojiReactionChanged(View view, int position, boolean added) {
        if (view != null) {
            // Drops to 40% opacity and animates back to full over 300 ms.
            view.setAlpha(0.4f);
            view.animate().alpha(1f).setDuration(300L).start();
        }
    }

    @Override
    public void onThreadClick(MMMessageItem item) {
        // A tap on a thread opens it without the keyboard, unlike the menu's open-thread action.
        onOpenThread(item, false);
    }

    /**
     * Shows the message's menu in a list, ending with "Remind me" for a message the server has; disabled entries are
     * greyed, a shortcut shows its icon file. A pick closes the list and acts (onMessageMenuPick).
     */
    @Override
    public void onMessageLongClick(View view, MMMessageItem item) {
        FragmentActivity activity = getActivity();
        // A detached fragment, or a null menu from the subclass, shows nothing.
        List<MessageMenuItem> menu = activity == null ? null : buildMessageMenu(activity, item);
        if (menu == null) {
            return;
        }
        // Remind me is appended last, and only for a message with a server time and a state other
        // than 4. It goes into the list that buildMessageMenu returned.
        if (item.serverSideTime != 0 && item.messageState != 4) {
            menu.add(new MessageMenuItem(getString(R.string.zm_lbl_remind_me), ACTION_REMIND_ME));
        }
        // A menu that is still empty after that shows no dialog.
        if (menu.isEmpty()) {
            return;
        }
        CharSequence[] labels = new CharSequence[menu.size()];
        for (int i = 0; i < labels.length; i++) {
            MessageMenuItem entry = menu.get(i);
            SpannableStringBuilder label = new SpannableStringBuilder(entry.getLabel());
            // Disabled entries take the muted color. Other entries take their own color, where 0
            // means no span and the dialog's default color.
            int color = entry.isDisabled() ? getResources().getColor(R.color.zm_muted, null) : entry.getTextColor();
            if (color != 0) {
                label.setSpan(new ForegroundColorSpan(color), 0, label.length(), 0);
            }
            Drawable icon = entry.getIconPath() == null ? null : Drawable.createFromPath(entry.getIconPath());
            if (icon != null) {
                // 24 dp in pixels: at density 2.0 the icon is 48 by 48.
                int size = (int) (24 * getResources().getDisplayMetrics().density);
                icon.setBounds(0, 0, size, size);
                // Two spaces go in front and the image span covers only the first, so the second
                // stays as a gap between icon and text. A missing or unreadable file gives no
                // icon.
                label.insert(0, "  ").setSpan(new ImageSpan(icon), 0, 1, 0);
            }
            labels[i] = label;
        }
        // Labels are built in menu order, so the tapped row's index picks the matching entry.
        new AlertDialog.Builder(activity).setItems(labels, (dialog, which) -> onMessageMenuPick(menu.get(which), item))
                .show();
    }

    /** Does what the picked entry of a message's menu says; a disabled entry does nothing. */
    protected void onMessageMenuPick(MessageMenuItem entry, MMMessageItem item) {
        ZoomMessenger messenger = getMessengerInst().getZoomMessenger();
        int action = entry.getAction();
        // A disabled entry or a missing messenger ends here before any action, and a code without
        // a case does nothing.
        if (entry.isDisabled() || messenger == null) {
            return;
        }
        // Paired codes share a case, and the comparison picks the direction. 33 adds to the
        // marked-unread set and 36 removes; likewise 39 and 42 handle pins, 51 and 54 bookmarks,
        // and 60 and 63 following the thread.
        switch (action) {
            case 9:
            case 18:
                forwardMessage(this, item, null);
                break;
            case 6:
                onOpenThread(item, true);
                break;
            case 21:
                copy(item.message);
                break;
            case 22:
                // Quoting needs the input panel; without one the pick does nothing.
                if (chatInputFragment != null) {
                    chatInputFragment.insertQuote(item.message);
                }
                break;
            case 3:
                // The link is built from the link context (the session id) and the message id.
                copy(messenger.getMessageLink(linkContext, item.messageId));
                break;
            case 12:
                // Both 12 and 78 build the join URL from the message id; 12 copies it and 78 opens
                // it.
                copy(IMMessageHelper.getJoinMeetingUrl(item.messageId));
                break;
            case 78:
                openMeetingUrl(IMMessageHelper.getJoinMeetingUrl(item.messageId));
                break;
            case 24:
                showEditDialog(messenger, item);
                break;
            case 33:
            case 36:
                mark(messenger.markedUnreadMsgIds, item, action == 33);
                // Unread marks change the badge and the row, so both are redrawn; pins and
                // bookmarks only change the sets.
                updateUnreadBadge();
                threadsRecyclerView.refreshMessage(item);
                break;
            case 39:
            case 42:
                mark(messenger.pinnedMsgIds, item, action == 39);
                break;
            case 51:
            case 54:
                mark(messenger.bookmarkedMsgIds, item, action == 51);
                break;
            case 60:
            case 63:
                // Following uses this screen's session id, while resend and delete use the
                // message's own session id.
                messenger.getThreadDataProvider().setThreadFollowed(sessionId, item.threadId, action == 60);
                break;
            case 69:
                messenger.resendMessage(item.sessionId, item.messageId);
                threadsRecyclerView.refreshMessage(item);
                break;
            case 72:
            case 75:
                messenger.deleteMessage(item.sessionId, item.messageId);
                // A deleted row is gone, so the whole list reloads rather than one row.
                threadsRecyclerView.refresh();
                break;
            case 27:
            case 19:
                // 27 saves into the app's Pictures folder and 19 into its Movies folder.
                saveFile(item, action == 27 ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
                break;
            case 30:
                // The downloaded file is preferred; the preview path stands in when there is no
                // local file.
                messenger.savedEmojis.add(TextUtils.isEmpty(item.localFilePath) ? item.previewPath : item.localFilePath);
                break;
            case 57:
                openWithApp(item);
                break;
            case 81:
                messenger.runChatAppShortcut(entry.getShortcutParam());
                break;
            case ACTION_REMIND_ME:
                onRemindMeClick(item);
                break;
        }
    }

    private void copy(CharSequence text) {
        ((ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, text));
    }

    private static void mark(Set<String> messageIds, MMMessageItem item, boolean on) {
        // Adding an id that is already present, or removing one that is absent, leaves the set
        // unchanged.
        if (on) {
            messageIds.add(item.messageId);
        } else {
            messageIds.remove(item.messageId);
        }
    }

    /** A dialog holding the message's text; OK stores the new text and redraws the row. */
    private void showEditDialog(ZoomMessenger messenger, MMMessageItem item) {
        EditText text = new EditText(requireContext());
        text.setText(item.message);
        new AlertDialog.Builder(requireContext()).setTitle(R.string.zm_mm_lbl_edit_message_19884).setView(text)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The text is read when OK is pressed, so the last state of the field is
                    // stored; Cancel changes nothing.
                    messenger.editMessage(item.sessionId, item.messageId, text.getText().toString());
                    threadsRecyclerView.refreshMessage(item);
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Copies the message's downloaded file into the app's folder of that type. */
    private void saveFile(MMMessageItem item, String type) {
        // A message whose file isn't downloaded is skipped without notice.
        if (!ZmFileUtils.isFileExist(item.localFilePath)) {
            return;
        }
        File from = new File(item.localFilePath);
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(new File(requireContext().getExternalFilesDir(type), from.getName()))) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A failed copy is only logged; the user gets no message.
            ZMLog.e(getLogTag(), "saving " + from + " failed: " + e);
        }
    }

    /** Views the downloaded file in an app that takes its MIME type. */
    private void openWithApp(MMMessageItem item) {
        Context context = requireContext();
        // getUriForFile throws unless a FileProvider with the authority packageName.files is
        // declared and covers the file's folder.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(item.localFilePath));
        try {
            // The MIME type comes from the file name, and the read grant lets the viewing app open
            // the content URI. With no app for that type, nothing happens.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, ZmMimeTypeUtils.getMimeType(item.fileName))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            // no app for this type
        }
    }
}
