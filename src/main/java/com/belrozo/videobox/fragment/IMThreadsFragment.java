/*
 * Drives the screen for one chat session, either a group or a one-to-one conversation, on top of
 * AbstractChatFragment, which supplies shared state used here such as sessionId, groupId,
 * buddyJid, isGroup, anchorMsg, handler and threadsRecyclerView. createTitleBarView binds the
 * title bar, applyThemeColors styles it and routes its clicks to onViewClick, and
 * refreshTitleAndButtons rebuilds title, badges, presence and call buttons from messenger state.
 * Listeners are added in onCreateView and onStart and removed in onDestroyView and onStop.
 * buildMessageMenu picks long-press actions per message type and state, while the click and
 * reaction handlers turn input into messenger requests or navigation.
 */
package com.belrozo.videobox.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrozo.cmmlib.CmmTime;
import com.belrozo.videobox.MMChatInfoActivity;
import com.belrozo.videobox.deeplink.DeepLinkViewHelper;
import com.belrozo.videobox.model.ThreadUnreadInfo;
import com.belrozo.videobox.model.ZmBuddyMetaInfo;
import com.belrozo.videobox.ptapp.IMProtos;
import com.belrozo.videobox.ptapp.NotificationSettingUI;
import com.belrozo.videobox.ptapp.ScheduleChannelMeetingUICallback;
import com.belrozo.videobox.ptapp.ThreadDataProvider;
import com.belrozo.videobox.ptapp.ZMsgProtos;
import com.belrozo.videobox.ptapp.ZoomLogEventTracking;
import com.belrozo.videobox.ptapp.mm.NotificationSettingMgr;
import com.belrozo.videobox.ptapp.mm.ZMSessionsMgr;
import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.ptapp.mm.ZoomChatSession;
import com.belrozo.videobox.ptapp.mm.ZoomGroup;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.util.ThreadUnreadHelper;
import com.belrozo.videobox.view.PresenceStateView;
import com.belrozo.videobox.view.mm.IMWelcomeToZoomShareLinkFragment;
import com.belrozo.videobox.view.mm.MMContentMessageAnchorInfo;
import com.belrozo.videobox.view.mm.MMMessageItem;
import com.belrozo.videobox.view.mm.sticker.PMCStickerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import us.zoom.business.buddy.IBuddyExtendInfo;
import us.zoom.core.helper.ZMLog;
import us.zoom.libtools.ZmBaseApplication;
import us.zoom.libtools.storage.PreferenceUtil;
import us.zoom.proguard.ChatAppShortcutParam;
import us.zoom.proguard.ChatOption;
import us.zoom.proguard.ChatSessionRequest;
import us.zoom.proguard.ChatSessionRequestFactory;
import us.zoom.proguard.ChatsTabSwitchEvent;
import us.zoom.proguard.ClassificationColorHelper;
import us.zoom.proguard.CollectionUtils;
import us.zoom.proguard.FileSharingHelper;
import us.zoom.proguard.ICallGenerateListener;
import us.zoom.proguard.IMChatHelper;
import us.zoom.proguard.IMChatOptionProvider;
import us.zoom.proguard.IMMessageHelper;
import us.zoom.proguard.IMMessengerInst;
import us.zoom.proguard.IMNavContext;
import us.zoom.proguard.IMNavigationHelper;
import us.zoom.proguard.IMThreadUnreadHelper;
import us.zoom.proguard.IMThreadsPage;
import us.zoom.proguard.LinkTypeUtils;
import us.zoom.proguard.MessageMenuItem;
import us.zoom.proguard.MessengerInst;
import us.zoom.proguard.MucTitleHelper;
import us.zoom.proguard.MyNotesHelper;
import us.zoom.proguard.NavContext;
import us.zoom.proguard.NewCallGenerateListenerMgr;
import us.zoom.proguard.NotificationSettingHelper;
import us.zoom.proguard.PersistentMeetingInfo;
import us.zoom.proguard.ReactionEmoji;
import us.zoom.proguard.ReactionHelper;
import us.zoom.proguard.RemindMeSheetFragment;
import us.zoom.proguard.SearchResultBackEvent;
import us.zoom.proguard.SimpleMessageDialog;
import us.zoom.proguard.TabletChatHost;
import us.zoom.proguard.TabletChatInfoHelper;
import us.zoom.proguard.TipMessageHelper;
import us.zoom.proguard.WebPageHelper;
import us.zoom.proguard.ZmDeviceUtils;
import us.zoom.proguard.ZmExceptionReporter;
import us.zoom.proguard.ZmFileUtils;
import us.zoom.proguard.ZmMimeTypeUtils;
import us.zoom.proguard.ZmNotificationHelper;
import us.zoom.proguard.ZmPTApp;
import us.zoom.proguard.ZmStringUtils;
import us.zoom.proguard.ZmTimeUtils;
import us.zoom.proguard.ZmToast;
import us.zoom.uicommon.activity.ZMActivity;
import us.zoom.uicommon.widget.view.ZMDynTextSizeTextView;
import us.zoom.uicommon.widget.view.ZMEllipsisTextView;
import us.zoom.videomeetings.R;

/**
 * getMessengerInst, getNavContext and getChatOption all return process-wide singletons, so every
 * instance of this fragment reads the same messenger, navigation context and chat options rather
 * than per-instance copies.
 */
public class IMThreadsFragment extends AbstractChatFragment {

    /**
     * Title bar views are bound once in createTitleBarView; several methods below, such as
     * hideVideoCallButton, updateMeetingTimeView and applyThemeColors, dereference them without
     * null checks, so those must not run before the title bar has been inflated.
     */
    private View                             titleBarPanel;
    private TextView                         presenceStatusView;
    private View                             searchButton;
    private TextView                         classificationLevelView;
    private ZMDynTextSizeTextView            pmcMeetingTimeView;
    private ZMEllipsisTextView               titleView;
    private PresenceStateView                presenceStateView;
    private View                             e2eFlagView;
    private View                             titleCenterPanel;
    private ImageButton                      videoCallButton;
    private Button                           jumpButton;
    private ImageButton                      infoButton;
    private ImageButton                      backImageButton;
    private View                             closeButton;
    private View                             backButton;
    private TextView                         accountStatusView;
    /**
     * Stays null until the tips ViewStub has been inflated by showTipsView; onInvitationsSent uses
     * this null to decide whether the stub still has to be inflated or the tip can be shown at
     * once.
     */
    private View                             tipsView;

    /**
     * Both arguments are ignored: any newly generated call makes the unread helper refresh its
     * call status. Registered in onStart and removed in onStop, so it only reacts while the
     * fragment is started.
     */
    private ICallGenerateListener callGenerateListener = new ICallGenerateListener() {
        @Override
        public void OnNewCallGenerate(String callID, int participantCount) {
            threadUnreadHelper.refreshCallStatus();
        }
    };

    /**
     * All three notification-setting callbacks run a full refreshTitleAndButtons, which redraws
     * the mute icon and unread badge among other things. The session id lists are not inspected,
     * so a setting change for any session refreshes this screen too.
     */
    protected NotificationSettingUI.INotificationSettingUIListener notificationListener = new NotificationSettingUI.SimpleNotificationSettingUIListener() {

        @Override
        public void OnUnreadBadgeSettingUpdated() {
            refreshTitleAndButtons();
        }

        @Override
        public void OnChannelsUnreadBadgeSettingUpdated(List<String> sessionIds) {
            refreshTitleAndButtons();
        }

        @Override
        public void OnMUCSettingUpdated(List<String> sessionIds) {
            refreshTitleAndButtons();
        }
    };
    /**
     * Forwards schedule-channel-meeting callbacks to the private handlers of the same names
     * further down, which drop events for other sessions. Added to the shared callback in
     * onCreateView and removed in onDestroyView.
     */
    private ScheduleChannelMeetingUICallback.IZoomScheduleChannelMeetingUIListener meetingCardListener = new ScheduleChannelMeetingUICallback.SimpleScheduleChannelMeetingUIListener() {
        @Override
        public void OnMeetingCardButtonVisibilityChanged(IMProtos.MeetingCardButtonChangeEvent changeEvent) {
            IMThreadsFragment.this.OnMeetingCardButtonVisibilityChanged(changeEvent);
        }

        @Override
        public void OnMeetingStatusChanged(IMProtos.ChannelMeetingStatus status) {
            IMThreadsFragment.this.OnMeetingStatusChanged(status);
        }

        @Override
        public void OnMeetingMemberChanged(IMProtos.ChannelMeetingEvent meetingEvent) {
            IMThreadsFragment.this.OnMeetingMemberChanged(meetingEvent);
        }
    };

    /**
     * 进入pmc频道插入频道说明消息
     */
    private void insertPmcGroupSysMsg() {
        // Only PMC groups get the system message; every other chat returns here before touching
        // the messenger.
        if (!isPmcGroup) {
            return;
        }
        ZoomMessenger zoomMessenger = getMessengerInst().getZoomMessenger();
        if (zoomMessenger == null || ZmStringUtils.isEmptyOrNull(this.groupId)) {
            return;
        }
        ZoomGroup group = zoomMessenger.getGroupById(this.groupId);
        // Whether the message is inserted is decided by the group itself through
        // isNeedInsertPMCGroupChatSysMsg, so calling this on every onViewCreated depends on that
        // flag to avoid adding the message again; a null group skips it.
        if (group != null && group.isNeedInsertPMCGroupChatSysMsg()) {
            // The timestamp is CmmTime.getMMNow() divided by 1000 with integer division, e.g.
            // 1,500,999 becomes 1,500; the empty string, the true flag, 63 and null are passed
            // through to insertSystemMessage unchanged.
            zoomMessenger.insertSystemMessage(this.groupId, "", getString(R.string.zm_lbl_pmc_sys_msg_356328), CmmTime.getMMNow() / 1000, true, 63, null);
        }
    }

    /**
     * Opens the chat info screen for the current conversation: tablets show it through
     * TabletChatInfoHelper in the fragment manager of type 1, phones through MMChatInfoActivity,
     * and both pass 115 along.
     */
    private void onClickBtnInfo() {
        if (getActivity() == null) {
            return;
        }

        // A host that is not a ZMActivity is reported as a ClassCastException instead of being
        // thrown, and the click then does nothing, so the cast below cannot fail.
        if (!(getActivity() instanceof ZMActivity)) {
            ZmExceptionReporter.report(new ClassCastException(getLogTag() + "-> onClickBtnInfo: " + getActivity()));
            return;
        }
        ZMActivity activity = (ZMActivity) getActivity();
        if (isGroup) {
            // An empty groupId silently ignores the click, as does a missing messenger.
            if (!ZmStringUtils.isEmptyOrNull(groupId)) {
                ZoomMessenger zoomMessenger = getMessengerInst().getZoomMessenger();
                if (zoomMessenger == null) {
                    return;
                }

                ZoomGroup group = zoomMessenger.getGroupById(groupId);
                // If the group is unknown or the user is no longer a member, no info screen is
                // opened.
                if (group == null || !group.amIInGroup()) {
                    return;
                }

                if (ZmDeviceUtils.isTablet(activity)) {
                    TabletChatInfoHelper.showGroupChatInfo(getFragmentManagerByType(1), groupId,
                            115, getClass().getName());
                } else {
                    MMChatInfoActivity.showGroupChatInfo(this, groupId, 115);
                }
            }
        } else {
            // One-to-one chats need a non-empty buddyJid; buddyInfo is handed over as it is, and
            // may be null when the buddy was never loaded.
            if (!ZmStringUtils.isEmptyOrNull(buddyJid)) {
                if (ZmDeviceUtils.isTablet(activity)) {
                    TabletChatInfoHelper.showBuddyChatInfo(getFragmentManagerByType(1),
                            buddyInfo, buddyJid, 115, getClass().getName());
                } else {
                    MMChatInfoActivity.showBuddyChatInfo(activity, buddyInfo,
                            buddyJid, 115);
                }
            }
        }
    }

    /**
     * Used for spot channels in refreshTitleAndButtons; other paths set the button's visibility
     * directly.
     */
    private void hideVideoCallButton() {
        videoCallButton.setVisibility(View.GONE);
    }

    /**
     * Shows the one-time PMC tip bubble below the title area. It is called from onResume, so the
     * check runs on every resume until the preference flag pmc_bubble_is_got is set by showing or
     * acknowledging the bubble.
     */
    private void showPmcBubble() {
        // A detached fragment has no resources or context for inflating the bubble, so it returns
        // first.
        if (!isAdded()) {
            return;
        }
        if (isPmcGroup && pmcBubble != null
                && !PreferenceUtil.readBooleanValue("pmc_bubble_is_got", false)) {
            //初始化气泡view
            View tipView = LayoutInflater.from(getContext())
                    .inflate(R.layout.zm_pmc_bubble_bottom_view, null);

            Button btnLearnMore = tipView.findViewById(R.id.btnLearnMore);
            Button btnGot = tipView.findViewById(R.id.btnGot);
            // The learn-more URL and title are fetched once while the bubble is built; the button
            // does nothing when the URL is empty or null.
            final String learnMoreUrl = ZmPTApp.getInstance().getCommonApp().getURLByType(52);
            final String title = getResources().getString(R.string.zm_mm_msg_timed_chat_learn_more_33479);
            if (btnLearnMore != null) {
                btnLearnMore.setOnClickListener(v -> {
                    if (!ZmStringUtils.isEmptyOrNull(learnMoreUrl)) {
                        WebPageHelper.open(this, learnMoreUrl, title);
                    }
                });
            }

            if (btnGot != null) {
                // Acknowledging dismisses the bubble and also sets the flag, so later resumes do
                // not build it again.
                btnGot.setOnClickListener(v -> {
                    pmcBubble.dismiss();
                    PreferenceUtil.saveBooleanValue("pmc_bubble_is_got", true);
                });
            }

            //根据meeting time view是否显示,决定气泡显示在哪个view的下边
            View anchorView;
            // When the meeting time line is visible the bubble points at it, otherwise at the
            // title, so the arrow always targets the lowest visible element of the title stack.
            if (pmcMeetingTimeView.getVisibility() == View.VISIBLE) {
                anchorView = pmcMeetingTimeView;
            } else {
                anchorView = titleView;
            }

            // The bubble is shown from a layout listener so the anchor has a measured position;
            // the listener removes itself after its first call, so later layout passes do not show
            // the bubble again.
            if (anchorView != null) {
                View anchor = anchorView;
                anchorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        pmcBubble.show(anchor, R.string.zm_meeting_txt_pmc_tip_title_356334,
                                R.string.zm_lbl_pmc_team_chat_bubble_356328, tipView,
                                PMCStickerView.StickerDirection.UP);
                        // The flag is saved only when show actually made the bubble visible; if it
                        // did not, the next onResume tries again.
                        if (pmcBubble.isShowing()) {
                            PreferenceUtil.saveBooleanValue("pmc_bubble_is_got", true);
                        }
                        anchor.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
    }

    /**
     * Meeting card, member and status events share one pattern: events whose session id differs
     * from sessionId are dropped, and otherwise only the single message named by the event is
     * redrawn. A null thread list, e.g. before the view exists, skips the redraw.
     */
    private void OnMeetingCardButtonVisibilityChanged(IMProtos.MeetingCardButtonChangeEvent changeEvent) {
        if (!ZmStringUtils.isSameString(changeEvent.getSessionId(), sessionId)) {
            return;
        }
        ZMLog.d(getLogTag(), "OnMeetingCardButtonVisibilityChanged, messageID:" + changeEvent.getMessageId());
        if (threadsRecyclerView != null) {
            threadsRecyclerView.notifyMeetingCardButtonChanged(changeEvent.getMessageId());
        }
    }

    /**
     * Same session filter as the card handler; only the message with the event's message id is
     * told that its meeting members changed.
     */
    private void OnMeetingMemberChanged(IMProtos.ChannelMeetingEvent meetingEvent) {
        if (!ZmStringUtils.isSameString(meetingEvent.getSessionId(), sessionId)) {
            return;
        }

        ZMLog.d(getLogTag(), "OnMeetingMemberChanged, messageID:" + meetingEvent.getMessageId());
        if (threadsRecyclerView != null) {
            threadsRecyclerView.notifyMeetingMemberChanged(meetingEvent.getMessageId());
        }
    }

    /**
     * Same session filter as the card handler; only the message with the status's message id is
     * told that its meeting status changed.
     */
    private void OnMeetingStatusChanged(IMProtos.ChannelMeetingStatus status) {
        if (!ZmStringUtils.isSameString(status.getSessionId(), sessionId)) {
            return;
        }

        ZMLog.d(getLogTag(), "OnMeetingStatusChanged, messageID:" + status.getMessageId());
        if (threadsRecyclerView != null) {
            threadsRecyclerView.notifyMeetingStatusChanged(status.getMessageId());
        }
    }

    /**
     * Shows a transient tip with the number of sent invitations; the plural resource chooses its
     * form by count and also formats count into the text, e.g. 1 versus 3. Without an activity
     * nothing is shown.
     */
    private void showInvitationsSent(int count) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // count is passed twice on purpose: once to pick the plural form and once as the format
        // argument.
        String tip = getResources().getQuantityString(R.plurals.zm_msg_invitations_sent_439129, count, count);
        TipMessageHelper.show(activity.getSupportFragmentManager(), tip);
    }

    @Override
    protected boolean isChatEnabled() {
        return getChatOption().isChatEnable();
    }

    /**
     * Rebuilds the whole title bar from current messenger state and returns at once when the
     * fragment is not added. Steps run in order: presence icon, search visibility, ellipsize mode,
     * E2E flag, unread badge, title by connection status, presence status, then call, info and
     * mute state, which are skipped when the center panel is missing or an anchor message is open.
     */
    @Override
    protected void refreshTitleAndButtons() {
        if (!isAdded()) {
            return;
        }

        ZoomMessenger zoomMessenger = getMessengerInst().getZoomMessenger();

        // A missing messenger counts as offline; otherwise imChatGetOption returning 2 does.
        // Offline only affects the search button below.
        boolean isImOffline = (zoomMessenger == null || zoomMessenger.imChatGetOption() == 2);

        // Groups and self chat never show the presence icon. For a buddy it shows only when
        // isContactCanChat; an unknown buddy or missing messenger leaves the icon as it was.
        if (isGroup || isSelfChat) {
            presenceStateView.setVisibility(View.GONE);
        } else {
            if (zoomMessenger != null) {
                ZoomBuddy buddy = zoomMessenger.getBuddyWithJID(buddyJid);
                if (buddy != null) {
                    if (buddy.isContactCanChat()) {
                        presenceStateView.setVisibility(View.VISIBLE);
                        ZmBuddyMetaInfo presenceState = ZmBuddyMetaInfo.fromZoomBuddy(buddy, IMMessengerInst.getInstance());
                        presenceStateView.setState(presenceState);
                        presenceStateView.refresh();
                    } else {
                        presenceStateView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // This method only ever hides search and never sets it visible; without a messenger,
        // offline, or with the title hidden, search disappears.
        if (!getMessengerInst().hasZoomMessenger()
                || isImOffline
                || isTitleHidden()) {
            searchButton.setVisibility(View.GONE);
        }

        // Self chat titles truncate in the middle and others at the end; for connection statuses
        // -1, 0 and 1 the switch below sets END again, so MIDDLE only survives for other statuses.
        if (isSelfChat) {
            if (titleView != null) {
                titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }
        } else {
            if (titleView != null) {
                titleView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        if (isE2eEnabled) {
            e2eFlagView.setVisibility(View.VISIBLE);
        } else {
            e2eFlagView.setVisibility(View.GONE);
        }

        // for unread badge
        updateUnreadBadge();

        // for text title
        int nConnect = IMMessengerInst.getInstance().getMessengerUIListenerMgr().getConnectionStatus();
        // Statuses -1, 0 and 1 build the real title; 2 shows the connecting text and hides the
        // classification label; any other value leaves title and label untouched.
        switch (nConnect) {
            case -1:
            case 0:
            case 1:
                if (titleView != null) {
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    String title = getDefaultTitle();
                    // The account label is chosen in priority order: status 1, then status 2, then
                    // external contact, then isZoomRoom, else hidden. For example an external
                    // contact whose status is 2 shows only the status-2 label. A group has no
                    // buddy for its JID, so the label is not changed here.
                    if (zoomMessenger != null) {
                        ZoomBuddy buddy = zoomMessenger.getBuddyWithJID(buddyJid);
                        if (buddy != null) {
                            if (buddy.getAccountStatus() == 1) {
                                accountStatusView.setText(R.string.zm_lbl_icon_deactivated_147326);
                                accountStatusView.setContentDescription(getString(R.string.zm_lbl_deactivated_acc_147326));
                                accountStatusView.setVisibility(View.VISIBLE);
                            } else if (buddy.getAccountStatus() == 2) {
                                accountStatusView.setText(R.string.zm_lbl_icon_deleted_147326);
                                accountStatusView.setContentDescription(getString(R.string.zm_lbl_deleted_acc_147326));
                                accountStatusView.setVisibility(View.VISIBLE);
                            } else if (buddy.isExternalContact()) {
                                accountStatusView.setText(R.string.zm_lbl_external_128508);
                                accountStatusView.setContentDescription(getString(R.string.zm_lbl_external_acc_128508));
                                accountStatusView.setVisibility(View.VISIBLE);
                            } else if (buddy.isZoomRoom()) {
                                accountStatusView.setText(R.string.zm_lbl_zoom_room_194181);
                                accountStatusView.setContentDescription(getString(R.string.zm_lbl_zoom_room_194181));
                                accountStatusView.setVisibility(View.VISIBLE);
                            } else {
                                accountStatusView.setVisibility(View.GONE);
                            }
                        }
                    }
                    // The classification label is refreshed on every title rebuild but only while
                    // connected statuses -1 to 1 apply; status 2 hides it above.
                    updateClassificationLevel();
                    // getMucNameList(true, 3) provides member names for multi-user chats; when it
                    // has members the title switches to full-width layout and MucTitleHelper
                    // renders it, otherwise the default title text is used.
                    IMProtos.MucNameList mucNameList = getMucNameList(true, 3);

                    if (mucNameList != null && mucNameList.getMembersCount() > 0) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        titleView.setLayoutParams(layoutParams);
                        MucTitleHelper.setMucTitle(mucNameList, mucNameList.getMembersCount(), titleView, mucNameList.getMembersList(), true, null);
                    } else {
                        titleView.setText(title);
                    }
                }

                break;
            case 2:
                if (titleView != null) {
                    titleView.setText(R.string.zm_mm_title_chats_connecting);
                }
                if (classificationLevelView != null) {
                    classificationLevelView.setVisibility(View.GONE);
                }
                break;
        }

        // Presence status text is only refreshed for one-to-one chats with a known buddy;
        // updatePresenceStatus looks the buddy up again and may hide the account label set above.
        if (!isGroup && !isSelfChat) {
            if (zoomMessenger != null) {
                ZoomBuddy buddy = zoomMessenger.getBuddyWithJID(buddyJid);
                if (buddy != null) {
                    updatePresenceStatus();
                }
            }
        }

        // Requested after title text, drawables and labels changed so the title remeasures with
        // its new content.
        if (titleView != null) {
            titleView.requestLayout();
        }

        // Without the center panel none of the call, info or mute controls are updated, so the
        // method ends here.
        if (titleCenterPanel == null) {
            return;
        }
        // While an anchor message is shown the video call button is hidden and info, mute and
        // click wiring are skipped.
        if (anchorMsg != null) {
            videoCallButton.setVisibility(View.GONE);
            return;
        }

        if (isGroup) {
            if (zoomMessenger == null) {
                return;
            }
            ZoomGroup group = zoomMessenger.getGroupById(groupId);
            if (group == null) {
                return;
            }

            // PMC groups go to updateMeetingVisibility(false, null), which passes null to
            // updateMeetingTimeView and so changes nothing; spot channels hide the button; other
            // groups show it only for a member, outside announcement mode, as a channel member,
            // with video calls enabled.
            if (isPmcGroup) {
                updateMeetingVisibility(false, null);
            } else if (group.isSpotChannel()) {
                hideVideoCallButton();
            } else {
                if (group.amIInGroup() && !isAnnouncement() && isChannelMember()) {
                    if (IMChatHelper.isVideoCallEnabled()) {
                        videoCallButton.setVisibility(View.VISIBLE);
                    } else {
                        videoCallButton.setVisibility(View.GONE);
                    }
                } else {
                    videoCallButton.setVisibility(View.GONE);
                }
            }
            // The info button follows group membership alone, independent of the video button.
            infoButton.setVisibility(group.amIInGroup() ? View.VISIBLE : View.GONE);

            // Without a notification manager the mute icon and description are left as they were.
            // When muted, the accessibility text prefixes the mute wording to the current title;
            // the left drawable is set to the muted icon or cleared with 0.
            NotificationSettingMgr notificationSettingMgr = NotificationSettingHelper.getNotificationSettingMgr();
            if (notificationSettingMgr != null) {
                boolean isMute = notificationSettingMgr.isMutedSession(sessionId);
                if (isMute) {
                    // Rooms and other multi-user chats use different mute wordings, picked by
                    // group.isRoom().
                    String muteChannelTxt = getResources().getString(group.isRoom() ? R.string.zm_accessibility_mute_channel_177633 : R.string.zm_accessibility_mute_muc_177633);
                    titleView.setContentDescription(muteChannelTxt + " " + titleView.getText());
                }
                titleView.setCompoundDrawablesWithIntrinsicBounds(isMute ? R.drawable.zm_notifications_off_ondark : 0, 0, 0, 0);
            }

        } else {
            // Blocked and inactive default to false when messenger or buddy is missing, so the
            // video button then depends only on self chat, isRestricted, canChat and the video
            // setting.
            boolean isBlocked = false;
            boolean isInactiveAccount = false;
            if (zoomMessenger != null) {
                isBlocked = zoomMessenger.blockUserIsBlocked(buddyJid);
                ZoomBuddy buddy = zoomMessenger.getBuddyWithJID(buddyJid);
                if (buddy != null) {
                    boolean deactivated = buddy.getAccountStatus() == 1;
                    boolean deleted = buddy.getAccountStatus() == 2;

                    // Account status 1 and 2 both count as inactive; 0 and any other value do not.
                    isInactiveAccount = deactivated || deleted;
                }
            }

            if (isSelfChat || isRestricted || isBlocked || isInactiveAccount || !canChat()) {
                videoCallButton.setVisibility(View.GONE);
            } else {
                if (IMChatHelper.isVideoCallEnabled()) {
                    videoCallButton.setVisibility(View.VISIBLE);
                } else {
                    videoCallButton.setVisibility(View.GONE);
                }
            }
            // Tapping the title opens buddy info only when buddyInfo exists and is not a room
            // contact; passing null removes the listener that applyThemeColors attached.
            titleCenterPanel.setOnClickListener(buddyInfo != null && !buddyInfo.isZoomRoomContact() ? this : null);
            if (isSelfChat) {
                // Self chat removes all compound drawables from the title, including any mute
                // icon.
                titleView.setCompoundDrawables(null, null, null, null);
            }

        }
    }

    /**
     * Shows the unread count of all other chats on the back button. Total unread by setting,
     * pending requests and marked-unread messages are summed, then this session's own unread is
     * subtracted: 40 + 3 + 5 = 48, minus 10 gives "38", while a total of 150 shows "99+". Tablets
     * never show the badge.
     */
    @Override
    protected void updateUnreadBadge() {
        // Returns when the base class did not provide a badge view or no messenger exists, leaving
        // the badge and back button description unchanged.
        if (unreadBadgeView == null) {
            return;
        }
        ZoomMessenger zoomMessenger = getMessengerInst().getZoomMessenger();
        if (zoomMessenger == null) {
            return;
        }

        int unreadCount = zoomMessenger.getTotalUnreadMessageCountBySetting();
        int pendingCount = zoomMessenger.getUnreadRequestCount();
        int mmtotalUnreadCount = unreadCount + pendingCount
                + zoomMessenger.getTotalMarkedUnreadMsgCount();
        // Subtracting this session keeps the conversation the user is looking at out of the badge;
        // an unknown session subtracts nothing.
        ZoomChatSession sessionOld = zoomMessenger.findSessionById(sessionId);
        if (sessionOld != null) {
            mmtotalUnreadCount -= sessionOld.getUnreadMessageCount();
        }


        if (mmtotalUnreadCount > 0 && !ZmDeviceUtils.isTablet(ZmBaseApplication.getAppContext())) {
            unreadBadgeView.setVisibility(View.VISIBLE);
            String unread = mmtotalUnreadCount > 99 ? "99+" : String.valueOf(mmtotalUnreadCount);
            unreadBadgeView.setText(unread);
            // The back button's accessibility text carries the same string, so screen readers
            // announce the same number or "99+".
            backButton.setContentDescription(getString(R.string.zm_accessibility_back_button_unread_message_179220, unread));
        } else {
            unreadBadgeView.setVisibility(View.GONE);
            backButton.setContentDescription(getString(R.string.zm_accessibility_back_button_179220));
        }
    }

    /**
     * Leaves the anchored or search view for the live conversation of sessionId: if the id names a
     * group the group chat opens, otherwise it is looked up as a buddy JID. The fragment then
     * closes itself after a delay.
     */
    protected void onClickBtnJump() {
        if (getActivity() == null) {
            return;
        }

        // Same guard as onClickBtnInfo: a non-ZMActivity host is reported and the click ignored.
        if (!(getActivity() instanceof ZMActivity)) {
            ZmExceptionReporter.report(new ClassCastException(getLogTag() + "-> onClickBtnJump: " + getActivity()));
            return;
        }
        ZMActivity zmActivity = (ZMActivity) getActivity();
        if (!ZmStringUtils.isEmptyOrNull(sessionId)) {
            ZoomMessenger zoomMessenger = getMessengerInst().getZoomMessenger();
            if (zoomMessenger == null) {
                return;
            }

            ZoomGroup group = zoomMessenger.getGroupById(sessionId);
            FragmentManager manager = getFragmentManagerByType(1);
            Bundle arguments = getArguments();
            // show_from_chat is read now and captured by the delayed runnable, where it decides
            // which event is posted when this fragment closes; missing arguments count as false.
            boolean showFromChat = arguments != null && arguments.getBoolean("show_from_chat");
            if (group != null) {
                String groupId = group.getGroupID();
                if (ZmStringUtils.isEmptyOrNull(groupId)) {
                    ZMLog.e(getLogTag(), "onClickBtnJump, group ID invalid");
                    return;
                }
                // If the user is no longer in the group, a dialog is shown and the local session
                // is deleted instead of navigating, and the fragment is not closed.
                if (!group.amIInGroup()) {
                    SimpleMessageDialog.newInstance(R.string.zm_mm_group_removed_by_owner_59554, true)
                            .show(getFragmentManager(), "SimpleMessageDialog");
                    zoomMessenger.deleteSession(sessionId);
                    return;
                }
                // On tablets the route bundle is delivered under both result keys of the type-1
                // fragment manager, so a listener on either key can open the chat; phones navigate
                // directly with IMNavigationHelper.
                if (ZmDeviceUtils.isTablet(zmActivity)) {
                    if (manager != null) {
                        Bundle result = new Bundle();
                        result.putBoolean("isGroup", true);
                        result.putString("groupId", groupId);
                        result.putBoolean("pushNotification", false);
                        result.putBoolean("jump_to_chat_thread", true);
                        result.putString("route_classname", getClass().getName());
                        result.putString("route_action", "fragment_route_open");
                        result.putBoolean("fragment_route_args_returnable", true);
                        result.putBoolean("fragment_route_args_clear_all_stack", true);
                        manager.setFragmentResult("TABLET_IM_SEARCH_FRAGMENT_ROUTE", result);
                        manager.setFragmentResult("tablet_chats_fragment_route", result);
                    }
                } else {
                    IMNavigationHelper.openGroupChat(zmActivity, groupId, null, false, true);
                }
            } else {
                // A session id that is neither a known group nor a known buddy is logged and
                // ignored.
                ZoomBuddy buddy = zoomMessenger.getBuddyWithJID(sessionId);
                if (buddy == null) {
                    ZMLog.e(getLogTag(), "onClickBtnJump, cannot get session buddy");
                    return;
                }
                // Same two-key tablet route as the group branch, but carrying buddyId and isGroup
                // false.
                if (ZmDeviceUtils.isTablet(zmActivity)) {
                    if (manager != null) {
                        Bundle result = new Bundle();
                        result.putBoolean("isGroup", false);
                        result.putString("buddyId", buddy.getJid());
                        result.putBoolean("pushNotification", false);
                        result.putBoolean("jump_to_chat_thread", true);
                        result.putString("route_classname", getClass().getName());
                        result.putString("route_action", "fragment_route_open");
                        result.putBoolean("fragment_route_args_returnable", true);
                        result.putBoolean("fragment_route_args_clear_all_stack", true);
                        manager.setFragmentResult("TABLET_IM_SEARCH_FRAGMENT_ROUTE", result);
                        manager.setFragmentResult("tablet_chats_fragment_route", result);
                    }
                } else {
                    IMNavigationHelper.openBuddyChat(zmActivity, buddy, null, false, true);
                }
            }

            // close this fragment shortly after the jump has been started
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the 500 ms delay the fragment may already be gone; then nothing is
                    // posted. Otherwise a chats-tab switch to index 0 or a search-result back
                    // event is posted, then the fragment finishes without the flag.
                    if (!isAdded()) {
                        return;
                    }

                    if (!showFromChat) {
                        EventBus.getDefault().post(new ChatsTabSwitchEvent(0));
                    } else {
                        EventBus.getDefault().post(new SearchResultBackEvent());
                    }
                    finishFragment(false);
                }
            }, 500);
        }
    }

    @Override
    protected void showJumpButton() {
        // Search and jump share the same slot: showing jump always hides search.
        searchButton.setVisibility(View.GONE);
        jumpButton.setVisibility(View.VISIBLE);
    }


    /**
     * Ignores the click unless the search button is shown and not faded to alpha 0 by
     * animateHeaderVisibility, chat is enabled and a fragment manager exists; then it logs the
     * event and opens session search with 0 and sessionId.
     */
    protected void onClickSearch() {
        if (searchButton != null && searchButton.isShown() && searchButton.getAlpha() != 0) {
            if (!getChatOption().isChatEnable()) {
                return;
            }
            if (getFragmentManager() == null) {
                return;
            }
            ZoomLogEventTracking.eventTrackChatSearch(sessionId, getMessengerInst());
            IMChatHelper.openSessionSearch(this, 0, sessionId);
        }
    }

    @Override
    protected void onRemindMeClick(MMMessageItem msg) {
        // At or above the maximum count a toast with that maximum appears instead of the sheet:
        // with a limit of 10 and 10 reminders the sheet is not opened, with 9 it is.
        if (remindManager.getReminderMgr().getReminders().size() >= remindManager.getReminderMgr().getMaxReminderCount()) {
            ZmToast.show(requireActivity(), getString(R.string.zm_mm_reminders_max_limit_txt_285622, remindManager.getReminderMgr().getMaxReminderCount()));
        } else {
            Integer timeout = remindManager.getReminderMgr().getReminderTimeout(msg.sessionId, msg.serverSideTime);
            // A message without an existing reminder has a null timeout, which becomes 0 for the
            // sheet.
            if (timeout == null) {
                timeout = 0;
            }
            RemindMeSheetFragment.Companion.newInstance(msg.sessionId, msg.serverSideTime, timeout)
                    .show(requireActivity().getSupportFragmentManager(), "RemindMeSheetFragment");
        }
    }

    @Override
    protected void onClickBack() {
        // The input panel is told first so it can react while the fragment still exists; a missing
        // panel is skipped and dismissal still happens.
        if (chatInputFragment != null) {
            chatInputFragment.onParentClose();
        }
        dismiss();
    }

    /**
     * PMC groups join their persistent meeting instead of starting a call. Other chats delegate to
     * the input panel; when no panel was created only the tracking event is sent.
     */
    public void onClickVideoCall() {
        ZoomLogEventTracking.eventTrackChatHeaderVideoCall(sessionId, getMessengerInst());

        if (isPmcGroup) {
            joinPmcMeeting();
            return;
        }

        if (chatInputFragment != null) {
            chatInputFragment.startVideoCall();
        }
    }

    /**
     * Audio calls always go through the input panel, with no PMC special case; without a panel
     * only the tracking event is sent.
     */
    public void onClickPhoneCall() {
        ZoomLogEventTracking.eventTrackChatHeaderAudioCall(isGroup);

        if (chatInputFragment != null) {
            chatInputFragment.startAudioCall();
        }
    }

    /**
     * Only groups get a classification label. A one-to-one chat, missing messenger or group,
     * missing level or empty name returns early and leaves the view's text and visibility as they
     * were, so a previously shown label is not hidden here.
     */
    protected void updateClassificationLevel() {
        if (classificationLevelView == null) {
            return;
        }
        if (isGroup) {
            if (ZmStringUtils.isEmptyOrNull(groupId)) {
                return;
            }
            ZoomMessenger zoomMessenger = getMessengerInst().getZoomMessenger();
            if (zoomMessenger == null) {
                return;
            }

            ZoomGroup group = zoomMessenger.getGroupById(groupId);
            if (group == null) {
                return;
            }

            IMProtos.ChatClassificationInfo classificationInfo = zoomMessenger.getClassificationLevel(group.getGroupClassificationID());
            if (classificationInfo == null) {
                return;
            }
            String classificationText = classificationInfo.getName();
            if (ZmStringUtils.isEmptyOrNull(classificationText)) {
                return;
            }
            classificationLevelView.setText(classificationText);
            // The background color resource comes from ClassificationColorHelper for the level's
            // color value with true.
            classificationLevelView.setBackgroundColor(
                    getResources().getColor(ClassificationColorHelper.getColorRes(classificationInfo.getColor(), true)));
            classificationLevelView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the input panel only for a writable chat, checking in order: anchor message, saved
     * state, announcement and membership rules, admin restriction, canChat and input lock, then a
     * non-empty session id. Any failed check leaves chatInputFragment as it was, so callers such
     * as onClickVideoCall and scrollToMessage must handle null.
     */
    @Override
    protected void initInputFragment(String sessionId) {
        if (anchorMsg == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                // The anchor can arrive through arguments; once read it stays on the field, and
                // any anchor makes the view read-only with no input panel.
                anchorMsg = (MMContentMessageAnchorInfo) arguments.getSerializable("anchorMsg");
            }
        }
        if (anchorMsg != null) {
            return;
        }

        // Skipping when state is already saved keeps the panel from being added while the fragment
        // is being stopped; commitAllowingStateLoss below then commits without throwing.
        if (isStateSaved()) {
            return;
        }
        // In announcement mode only announcement admins get input; otherwise channel membership is
        // required.
        if ((isAnnouncement() && !isAnnouncementAdmin())
                || (!isAnnouncement() && !isChannelMember())) {
            //announcement mode and not admin
            return;
        }
        // Sessions restricted by an admin still get input when threads are allowed.
        if (isRestrictedSession(sessionId) && !isThreadAllowed()) {
            //restricted by admin
            return;
        }

        if (!canChat() || isInputLocked()) {
            return;
        }

        if (TextUtils.isEmpty(sessionId)) {
            return;
        }

        // The type-2 fragment manager hosts the panel in R.id.panelActions; replace drops any
        // earlier panel there.
        FragmentManager fragmentManager = getFragmentManagerByType(2);
        if (fragmentManager == null) {
            ZMLog.e(getLogTag(), "initInputFragment failed");
            return;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        chatInputFragment = new ChatInputPanelFragment();
        // Listener, inputPanelArgs and the sessionId and announcement arguments are set before
        // commit so the panel has them when it is created.
        chatInputFragment.setMessageActionListener(this);
        chatInputFragment.setInputPanelArgs(inputPanelArgs);
        Bundle args = new Bundle();
        args.putString("sessionId", sessionId);
        args.putBoolean("isAnnounceMent", isAnnouncement());
        chatInputFragment.setArguments(args);
        ft.replace(R.id.panelActions, chatInputFragment);

        ft.commitAllowingStateLoss();
    }

    @Override
    protected ThreadUnreadHelper createMessageHelper() {
        // The helper receives sessionId and threadsRecyclerView as they are at construction time.
        return new IMThreadUnreadHelper(sessionId, threadsRecyclerView, this);
    }

    // ---------- UI interface

    @Override
    public void onClickAddReactionLabel(View view, MMMessageItem msg) {
        // The reaction picker opens only when reactions are allowed for the message and chat is
        // enabled; the second refusal is logged.
        if (ReactionHelper.isReactionDisabled(msg)) {
            return;
        }

        if (!getChatOption().isChatEnable()) {
            ZMLog.i(getLogTag(), "onClickAddReactionLabel before web sign on, ignore");
            return;
        }

        showAddReactionDialog(view, msg);
    }

    // ---------- UI event

    @Override
    protected void onViewClick(View v) {
        int id = v.getId();
        // Back, the tablet back image and close all go to onClickBack; backImageButton is compared
        // by reference rather than by id. Ids not listed here are ignored.
        if (id == R.id.btnBack || v == backImageButton || id == R.id.btnClose) {
            onClickBack();
        } else if (id == R.id.btnJump) {
            onClickBtnJump();
        } else if (id == R.id.btnSearch) {
            onClickSearch();
        } else if (id == R.id.btnPhoneCall) {
            onClickPhoneCall();
        } else if (id == R.id.btnVideoCall) {
            onClickVideoCall();
        } else if (id == R.id.btnInfo) {
            onClickBtnInfo();
        }
    }

    // ----------- override

    @Override
    public MessengerInst getMessengerInst() {
        // Each of these overrides returns the IM singleton, so the base class works against the
        // same messenger as the rest of this fragment.
        return IMMessengerInst.getInstance();
    }

    @Override
    public NavContext getNavContext() {
        return IMNavContext.getInstance();
    }

    @Override
    public ChatOption getChatOption() {
        return IMChatOptionProvider.getChatOption();
    }

    @Override
    protected String getFragmentTag() {
        // The tag is the IMThreadsPage class name, not this fragment's class name.
        return IMThreadsPage.class.getName();
    }

    /**
     * A valid persistent meeting shows the video button and its time line through
     * updateMeetingVisibility; otherwise the button is hidden and getPersistentMeetingInfo is
     * called again with true. A missing messenger, empty groupId or unknown group changes nothing.
     */
    @Override
    protected void updateMeetingInfo() {
        ZoomMessenger zoomMessenger = getMessengerInst().getZoomMessenger();
        if (zoomMessenger == null || ZmStringUtils.isEmptyOrNull(groupId)) {
            return;
        }

        ZoomGroup group = zoomMessenger.getGroupById(groupId);
        if (group == null) {
            return;
        }
        PersistentMeetingInfo meetingInfo = group.getPersistentMeetingInfo(false);
        if (meetingInfo != null && meetingInfo.isValid()) {
            videoCallButton.setVisibility(View.VISIBLE);
            updateMeetingVisibility(false, meetingInfo);
        } else {
            videoCallButton.setVisibility(View.GONE);
            group.getPersistentMeetingInfo(true);
        }
    }

    @Override
    protected View createTitleBarView() {
        // Inflated with a null root, so the XML root's layout_* attributes are not applied by this
        // call. Every title-bar field is bound here; applyThemeColors and refreshTitleAndButtons
        // rely on them afterwards.
        View titleBarView = LayoutInflater.from(getContext()).inflate(R.layout.zm_mm_thread_titlebar_im, null);
        titleBarPanel = titleBarView.findViewById(R.id.panelTitleBar);
        presenceStatusView = titleBarView.findViewById(R.id.presence_status_sharing_screen_view);
        searchButton = titleBarView.findViewById(R.id.btnSearch);
        classificationLevelView = titleBarView.findViewById(R.id.txt_default_classification_level);
        pmcMeetingTimeView = titleBarView.findViewById(R.id.txt_pmc_meeting_time);
        titleView = titleBarView.findViewById(R.id.txtTitle);
        presenceStateView = titleBarView.findViewById(R.id.imgPresence);
        e2eFlagView = titleBarView.findViewById(R.id.imgE2EFlag);
        titleCenterPanel = titleBarView.findViewById(R.id.panelTitleCenter);
        jumpButton = titleBarView.findViewById(R.id.btnJump);
        infoButton = titleBarView.findViewById(R.id.btnInfo);
        videoCallButton = titleBarView.findViewById(R.id.btnVideoCall);
        backImageButton = titleBarView.findViewById(R.id.imageBack);
        closeButton = titleBarView.findViewById(R.id.btnClose);
        backButton = titleBarView.findViewById(R.id.btnBack);
        accountStatusView = titleBarView.findViewById(R.id.account_status_view);
        return titleBarView;
    }

    @Override
    public boolean handleContactMessage(MMMessageItem messageItem) {
        if (isGroup) {
            ZmBuddyMetaInfo metaInfo = IMChatHelper.getContactFromMessage(messageItem, IMMessengerInst.getInstance());
            if (metaInfo == null || metaInfo.getContactType() == 1073741824) {
                return false;
            }
            if (chatInputFragment != null) {
                chatInputFragment.insertAtMention(metaInfo);
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getLogTag() {
        return "IMThreadsFragment";
    }

    @Override
    public void onPanelHidden() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.zm_mm_im_thread;
    }

    @Override
    protected int getTitleBarHeight() {
        // 0 until the title bar exists; getHeight is also 0 before the first layout pass.
        return titleBarPanel == null ? 0 : titleBarPanel.getHeight();
    }

    /**
     * The meeting listener is added before the base view is built, so callbacks can arrive while
     * threadsRecyclerView is still null; the handlers check for that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ScheduleChannelMeetingUICallback.getInstance().addListener(meetingCardListener);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The PMC bubble is dismissed after the base teardown and the meeting listener removed,
        // matching the add in onCreateView.
        super.onDestroyView();
        if (pmcBubble != null && pmcBubble.isShowing()) {
            pmcBubble.dismiss();
        }
        ScheduleChannelMeetingUICallback.getInstance().removeListener(meetingCardListener);
    }

    /**
     * Tells each visible MMChatInputFragment in the type-2 manager that its host disappeared; a
     * missing manager or an empty fragment list does nothing.
     */
    @Override
    public void onFragmentDisappear() {
        super.onFragmentDisappear();

        FragmentManager inputActionFragmentManager = getFragmentManagerByType(2);
        if (inputActionFragmentManager == null) {
            return;
        }

        List<Fragment> fragmentsInputActionFragmentManager = inputActionFragmentManager.getFragments();
        if (CollectionUtils.isEmpty(fragmentsInputActionFragmentManager)) {
            return;
        }
        for (Fragment fragment : fragmentsInputActionFragmentManager) {
            // Hidden input fragments are skipped, so only the panel the user can see gets the
            // notice.
            if (fragment instanceof MMChatInputFragment && fragment.isVisible()) {
                ((MMChatInputFragment) fragment).onHostFragmentDisappear();
            }
        }
    }

    @Override
    public void onResume() {
        // The PMC bubble check runs after the base resume so the title views exist and are laid
        // out soon after.
        super.onResume();
        showPmcBubble();
    }

    @Override
    public void onStart() {
        super.onStart();
        // 注册事件
        NewCallGenerateListenerMgr.getInstance().addListener(callGenerateListener);
        ZmNotificationHelper.cancelNotification(10000, sessionId);
        NotificationSettingUI.getInstance().addListener(notificationListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        NewCallGenerateListenerMgr.getInstance().removeListener(callGenerateListener);
        ZmNotificationHelper.cancelNotification(10000, sessionId);
        NotificationSettingUI.getInstance().removeListener(notificationListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after the base setup; insertPmcGroupSysMsg returns early for non-PMC chats, a
        // missing messenger or an empty groupId.
        super.onViewCreated(view, savedInstanceState);
        insertPmcGroupSysMsg();
    }

    /**
     * Highlights a message and scrolls to its thread. It needs a message id and an input panel;
     * E2E messages also need checkE2EReady(true), otherwise nothing changes.
     */
    @Override
    public void scrollToMessage(MMMessageItem msgItem) {
        if (!ZmStringUtils.isEmptyOrNull(msgItem.messageId) && chatInputFragment != null) {

            if (threadsRecyclerView == null) {
                return;
            }

            if (msgItem.isE2E && !chatInputFragment.checkE2EReady(true)) {
                return;
            }

            // Only one item stays highlighted: the previous one is cleared and redrawn unless it
            // has the same message id, in which case it is just highlighted again.
            MMMessageItem highlightedItemOld = highlightedItem;
            if (highlightedItemOld != null && !ZmStringUtils.isSameString(highlightedItemOld.messageId, msgItem.messageId)) {
                highlightedItemOld.highlighted = false;
                threadsRecyclerView.refreshMessage(highlightedItemOld);
            }

            // The input panel records the jump target before the item is marked and redrawn.
            chatInputFragment.setJumpMessage(msgItem.messageId, msgItem.isE2E);
            highlightedItem = msgItem;
            msgItem.highlighted = true;
            threadsRecyclerView.refreshMessage(msgItem);

            final String threadId = msgItem.threadId;
            // A message without threadId is highlighted but not scrolled to.
            if (TextUtils.isEmpty(threadId)) {
                return;
            }

            // Scrolling waits 300 ms, giving the redraw above time to happen; the runnable does
            // not check whether the fragment is still added.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    threadsRecyclerView.scrollToMessage(threadId);
                }
            }, 300);
        }
    }

    @Override
    protected ChatSessionRequest createSessionRequest(String requestText, String gifImgPath) {
        return ChatSessionRequestFactory.create(requestText, gifImgPath);
    }

    @Override
    protected void applyThemeColors() {
        // Tablets get light title styling and tablet icons, and in landscape the close button
        // replaces the back image; phones draw presence in dark mode. closeButton gets a click
        // listener only on tablets.
        if (ZmDeviceUtils.isTablet(ZmBaseApplication.getAppContext())) {
            presenceStatusView.setTextColor(getResources().getColor(R.color.zm_v2_txt_primary));
            titleBarPanel.setBackgroundColor(getResources().getColor(R.color.zm_white));
            searchButton.setBackground(getResources().getDrawable(R.drawable.zm_search_bar_rounded_bg_tablet));
            titleView.setTextColor(getResources().getColor(R.color.zm_v2_txt_primary));
            pmcMeetingTimeView.setTextColor(getResources().getColor(R.color.zm_v2_txt_primary));
            videoCallButton.setImageDrawable(getResources().getDrawable(R.drawable.zm_ic_video_tablet));
            infoButton.setImageDrawable(getResources().getDrawable(R.drawable.zm_ic_info_tablet));
            jumpButton.setTextColor(getResources().getColor(R.color.zm_v2_btn_black_text_color));
            closeButton.setOnClickListener(this);
            backImageButton.setImageDrawable(getResources().getDrawable(R.drawable.zm_ic_back_tablet));
            accountStatusView.setTextColor(getResources().getColor(R.color.zm_v2_txt_secondary));
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                closeButton.setVisibility(View.VISIBLE);
                backImageButton.setVisibility(View.GONE);
            }
        }
        if (!ZmDeviceUtils.isTablet(ZmBaseApplication.getAppContext())) {
            presenceStateView.setDarkMode(true);
        }
        // Every title control, including the title center panel, routes clicks to this fragment;
        // refreshTitleAndButtons may later replace the center panel's listener with null.
        videoCallButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        backImageButton.setOnClickListener(this);
        jumpButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        titleCenterPanel.setOnClickListener(this);
    }

    @Override
    protected void showShareLinkDialog(String image, String url) {
        // Shown through the activity's fragment manager; without an attached activity nothing
        // appears.
        if (getActivity() != null) {
            IMWelcomeToZoomShareLinkFragment
                    .Companion.newInstance(image, url)
                    .show(getActivity().getSupportFragmentManager(), "IMWelcomeToZoomShareLinkFragment");
        }
    }

    /**
     * With a good connection the status view shows only when presence is 2 and presence status is
     * 4, and then the account label is hidden, overriding refreshTitleAndButtons. Other
     * combinations or a poor connection hide the status view; a missing messenger or buddy changes
     * nothing.
     */
    @Override
    public void updatePresenceStatus() {
        ZoomMessenger zoomMessenger = getMessengerInst().getZoomMessenger();
        if (zoomMessenger == null) {
            return;
        }

        ZoomBuddy buddy = zoomMessenger.getBuddyWithJID(buddyJid);
        if (buddy == null) {
            return;
        }

        if (zoomMessenger.isConnectionGood()) {
            ZMLog.d(getLogTag(), "presenceStatus.getPresence()==" + buddy.getPresence()
                    + "presenceStatus.getPresenceStatus()==" + buddy.getPresenceStatus());

            if (buddy.getPresence() == 2
                    && buddy.getPresenceStatus() == 4) {
                presenceStatusView.setVisibility(View.VISIBLE);
                accountStatusView.setVisibility(View.GONE);
            } else {
                presenceStatusView.setVisibility(View.GONE);
            }
        } else {
            presenceStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the header between title and search. It does nothing with an anchor message, hidden
     * title or missing views.
     */
    @Override
    public void animateHeaderVisibility(boolean toShow) {
        if (searchButton == null || anchorMsg != null || titleCenterPanel == null || isTitleHidden()) {
            return;
        }

        ViewPropertyAnimator viewPropertyAnimator = searchButton.animate();
        // When toShow equals whether the title panel is shown, the panel flips: toShow true with
        // the title shown makes it INVISIBLE, keeping its space for search; toShow false with it
        // hidden makes it VISIBLE.
        if (toShow == titleCenterPanel.isShown()) {
            titleCenterPanel.setVisibility(toShow ? View.INVISIBLE : View.VISIBLE);
        }
        // Without an animator, visibility is switched directly and only when it would change.
        if (viewPropertyAnimator == null) {
            if (toShow == searchButton.isShown()) {
                return;
            }
            searchButton.setVisibility(toShow ? View.VISIBLE : View.GONE);
            return;
        }
        // Search fades to alpha 1 or 0 over 300 ms while keeping its visibility; onClickSearch
        // ignores clicks at alpha 0.
        viewPropertyAnimator.alpha(toShow ? 1f : 0f).setDuration(300L).start();
    }

    @Override
    public void onInvitationsSent(int count) {
        // The first call inflates the tips stub, whose inflate listener stores tipsView and then
        // shows the tip; later calls show the tip directly.
        if (tipsView == null) {
            showTipsView(count);
        } else {
            showInvitationsSent(count);
        }
    }

    private void showTipsView(final int count) {
        View view = getView();
        if (view == null) {
            return;
        }
        // A ViewStub removes itself from the hierarchy once inflated, so a second lookup would
        // return null and this returns early.
        ViewStub tipsViewStub = view.findViewById(R.id.tipsViewStub);
        if (tipsViewStub == null) {
            return;
        }
        // The listener must be set before inflate(), which calls it synchronously with the
        // inflated view.
        tipsViewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                tipsView = inflated;
                showInvitationsSent(count);
            }
        });
        tipsViewStub.inflate();
    }

    @Override
    public boolean onMessageLinkClick(View view, MMMessageItem msgItem, String urlClicked) {
        // Empty or null links are not handled, so the caller keeps its default behaviour.
        if (ZmStringUtils.isEmptyOrNull(urlClicked)) {
            return false;
        }

        //remove all '-' and ' '
        String strippedUrl = urlClicked.replace("-", "").replace(" ", "");

        if (LinkTypeUtils.isMeetingUrl(strippedUrl)) {
            openMeetingUrl(strippedUrl);
        } else if (LinkTypeUtils.isPhoneNumber(strippedUrl)) {
            // Phone numbers go through threadActions; when it is null the link is still reported
            // as handled.
            if (threadActions != null) {
                threadActions.onClickPhoneNumber(this, strippedUrl);
            }
        } else if (LinkTypeUtils.isEmailUrl(strippedUrl)) {
            openEmailUrl(strippedUrl);
        } else {
            handleOtherLink(urlClicked);
        }
        // Every non-empty link counts as handled, whichever branch ran.
        return true;
    }

    /**
     * Loads the session of a one-to-one chat. The phone number comes from the buddy, or else from
     * buddyInfo's normalized number at index 0; when any buddy group is large, temporary presence
     * is subscribed for this single buddyJid.
     */
    @Override
    protected ZoomChatSession createChatSession(ZoomMessenger zoomMessenger) {
        ZoomChatSession sessionOld = null;
        ZoomBuddy buddy = zoomMessenger.getBuddyWithJID(buddyJid);
        if (buddy != null) {
            phoneNumber = buddy.getPhoneNumber();
        } else {
            if (buddyInfo != null) {
                IBuddyExtendInfo buddyExtendInfo = buddyInfo.getBuddyExtendInfo();
                if (buddyExtendInfo != null) {
                    phoneNumber = buddyExtendInfo.getNormalizedPhoneNumber(0);
                }
            }
        }
        if (zoomMessenger.isAnyBuddyGroupLarge()) {
            ArrayList<String> jids = new ArrayList<>();
            jids.add(buddyJid);
            zoomMessenger.subBuddyTempPresence(jids);
        }

        // With an anchor message no session is loaded and null is returned. Otherwise sessionId is
        // replaced by the session's id, and the unread marker is seeded only once ZMSessionsMgr
        // reports counts ready.
        if (anchorMsg == null) {
            sessionOld = zoomMessenger.getSessionById(buddyJid);
            if (sessionOld != null) {
                sessionId = sessionOld.getSessionId();
                if (ZMSessionsMgr.getInstance().isSessionUnreadCountReady()) {
                    threadsRecyclerView.setUnreadInfo(sessionOld.getUnreadMessageCount(), sessionOld.getReadedMsgTime());
                }
            }
        }
        // The video button's accessibility text differs between one-to-one and group chats;
        // loadGroupSession sets the group wording.
        videoCallButton.setContentDescription(getResources().getString(R.string.zm_btn_video_call));
        return sessionOld;
    }

    @Override
    protected boolean forwardMessage(Fragment parentFragment, MMMessageItem messageItem, ReactionEmoji emojiAddition) {
        // Forwarding is delegated to IMNavigationHelper with the optional emoji addition.
        return IMNavigationHelper.forwardMessage(parentFragment, messageItem, emojiAddition);
    }

    @Override
    protected void updateMeetingVisibility(boolean isFromGroup, PersistentMeetingInfo meetingInfo) {
        // With isFromGroup the given meetingInfo is ignored and re-read from the group; otherwise
        // the argument is used as given, and null changes nothing.
        if (isFromGroup) {
            ZoomMessenger zoomMessenger = getMessengerInst().getZoomMessenger();
            if (zoomMessenger == null || ZmStringUtils.isEmptyOrNull(groupId)) {
                return;
            }

            ZoomGroup group = zoomMessenger.getGroupById(groupId);
            if (group == null) {
                return;
            }
            meetingInfo = group.getPersistentMeetingInfo(false);
            updateMeetingTimeView(meetingInfo);
        } else {
            updateMeetingTimeView(meetingInfo);
        }
    }

    /**
     * Times arrive in seconds and are multiplied by 1000 for formatting, e.g. 3600 becomes
     * 3,600,000. Missing info or times return before anything changes; invalid info hides both
     * views; valid info shows the button and the time range only for fixed-time meetings not in
     * progress.
     */
    private void updateMeetingTimeView(PersistentMeetingInfo meetingInfo) {
        if (meetingInfo == null) {
            return;
        }
        Long startTime = meetingInfo.getStartTime();
        Long endTime = meetingInfo.getEndTime();

        if (startTime == null || endTime == null) {
            return;
        }

        startTime = startTime * 1000;
        endTime = endTime * 1000;

        if (!meetingInfo.isValid()) {
            pmcMeetingTimeView.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);
            return;
        }

        videoCallButton.setVisibility(View.VISIBLE);
        if (meetingInfo.isNoFixedTime()) {
            pmcMeetingTimeView.setVisibility(View.GONE);
            return;
        }
        if (!meetingInfo.isInProgress()) {
            pmcMeetingTimeView.setVisibility(View.VISIBLE);
            pmcMeetingTimeView.setText(ZmTimeUtils.formatTimeRange(getContext(), startTime, endTime));
        } else {
            pmcMeetingTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the thread a message starts. Non-thread items and null are ignored.
     */
    @Override
    protected void onOpenThread(final MMMessageItem messageItem, final boolean autoOpenKeyboard) {
        if (messageItem == null || !messageItem.isThread) {
            return;
        }
        // Unread state is copied from threadUnreadHelper for this thread: at-all, at,
        // marked-unread and at-me ids; read time and count come from the message's server time
        // only when the helper has read info for it.
        ThreadUnreadInfo threadUnreadInfo = new ThreadUnreadInfo();
        threadUnreadInfo.mAtAllMsgIds = threadUnreadHelper.getAtAllOrAtMeMsgIds(messageItem.threadId, false);
        threadUnreadInfo.mAtMsgIds = threadUnreadHelper.getAtMsgIds(messageItem.threadId);
        threadUnreadInfo.mMarkUnreadMsgs = threadUnreadHelper.getMarkUnreadMsgs(messageItem.threadId);
        threadUnreadInfo.mAtMeMsgIds = threadUnreadHelper.getAtAllOrAtMeMsgIds(messageItem.threadId, true);
        threadUnreadInfo.autoOpenKeyboard = autoOpenKeyboard;
        threadUnreadInfo.deepLinkMessageId = messageItem.deepLinkMessageId;
        ThreadUnreadHelper.ThreadReadInfo readInfo = threadUnreadHelper.getReadInfo(messageItem.serverSideTime);
        if (readInfo != null) {
            threadUnreadInfo.readTime = readInfo.readTime;
            threadUnreadInfo.unreadCount = readInfo.getUnreadCount();
        }

        // The keyboard is closed before navigating so it does not stay open over the thread view.
        if (chatInputFragment != null) {
            chatInputFragment.hideKeyboard();
        }

        // Tablet hosts show the thread through the type-1 fragment manager and then finish this
        // fragment with true; phones push the thread with start time 0 and 121 and keep this
        // fragment.
        if (this instanceof TabletChatHost) {
            if (isGroup) {
                IMNavigationHelper.showGroupThreadOnTablet(getFragmentManagerByType(1), groupId,
                        messageItem.threadId, threadUnreadInfo);
            } else {
                IMNavigationHelper.showBuddyThreadOnTablet(getFragmentManagerByType(1), buddyInfo, buddyJid,
                        messageItem.threadId, threadUnreadInfo);
            }

            finishFragment(true);
        } else {
            if (isGroup) {
                IMNavigationHelper.showGroupThread(this, groupId,
                        messageItem.threadId, 0L, null, threadUnreadInfo, 121);
            } else {
                IMNavigationHelper.showBuddyThread(this, buddyInfo, buddyJid,
                        messageItem.threadId, 0L, threadUnreadInfo, 121);
            }
        }

    }

    @Override
    protected ZoomChatSession loadGroupSession(ZoomMessenger zoomMessenger) {
        // An unknown group returns null before any state is cleared.
        ZoomGroup group = zoomMessenger.getGroupById(groupId);
        if (group == null) {
            return null;
        }
        // Unread helper state and the message cache are reset before the session is read, so state
        // from a previous session is not carried into this one.
        threadUnreadHelper.clear();
        initMessageCache();

        ZoomChatSession sessionOld = null;
        // Same anchor and unread-readiness rules as createChatSession, keyed by groupId.
        if (anchorMsg == null) {
            sessionOld = zoomMessenger.getSessionById(groupId);
            if (sessionOld != null) {
                sessionId = sessionOld.getSessionId();
                if (ZMSessionsMgr.getInstance().isSessionUnreadCountReady()) {
                    threadsRecyclerView.setUnreadInfo(sessionOld.getUnreadMessageCount(), sessionOld.getReadedMsgTime());
                }
            }
        }
        videoCallButton.setContentDescription(getResources().getString(R.string.zm_mm_opt_video_call));
        return sessionOld;
    }

    /**
     * allow true gives the delete label with a final flag of false; allow false, used when only
     * admin deletion applies, gives the remove label with the flag true. Action 72 and the
     * destructive color are fixed.
     */
    private MessageMenuItem createDeleteMenuItem(FragmentActivity activity, boolean allow) {
        int labelId = allow ? R.string.zm_lbl_delete : R.string.zm_btn_remove;
        String label = activity.getString(labelId);
        int color = getResources().getColor(R.color.zm_v2_txt_desctructive);
        return new MessageMenuItem(label, 72, color, !allow);
    }

    /**
     * Returns null when the messenger, the current user or the item is missing, otherwise a list
     * that may be empty. Shared flags are computed once; a section before the switch adds share,
     * save, reply and follow items, and the switch on messageType adds type-specific items.
     * Unknown types add nothing more, and list order is insertion order.
     */
    @Override
    protected ArrayList<MessageMenuItem> buildMessageMenu(FragmentActivity context, MMMessageItem item) {
        ZoomMessenger zoomMessenger = IMMessengerInst.getInstance().getZoomMessenger();
        if (zoomMessenger == null) {
            return null;
        }
        if (zoomMessenger.getMyself() == null) {
            return null;
        }
        if (item == null) {
            return null;
        }

        ArrayList<MessageMenuItem> menus = new ArrayList<>();
        // States 4, 1 and 6 are the failed, text command and chat-app command cases; several type
        // branches give such items only a delete entry with action 75.
        boolean isFailedMessageItem = item.messageState == 4;
        boolean isTextCmd = item.messageState == 1;
        boolean isChatAppsCmd = item.messageState == 6;

        boolean isAnnouncement = isAnnouncement();

        if (isFailedMessageItem) {
            // Failed items get resend, except type 44.
            if (item.messageType != 44) {
                menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_resend_message), 69));
            }
        }

        boolean isAccountActive = true;
        boolean isZoomRoomContact = false;
        // For groups these stay true and false, so group menus never fail the active-account or
        // blocked checks.
        if (!isGroup) {
            ZoomBuddy buddy = zoomMessenger.getBuddyWithJID(buddyJid);
            if (buddy != null) {
                isAccountActive = buddy.getAccountStatus() == 0;
                isZoomRoomContact = buddy.isZoomRoom();
            }
        }
        boolean isBlockedUser = false;
        if (!isGroup) {
            isBlockedUser = zoomMessenger.blockUserIsBlocked(buddyJid);
        }

        // canDeleteMessage needs an active, unblocked account, item.canDelete, canChat and channel
        // membership; bAdminDelete is a separate path for room admins or sub-admins when admin
        // deletion is enabled.
        boolean canDeleteMessage = isAccountActive && !isBlockedUser && item.canDelete(sessionId) && canChat() && isChannelMember();

        // channel admins may delete messages of the channel
        boolean bAdminDelete = (isAccountActive && !isBlockedUser && zoomMessenger.IsEnableChannelAdminDeleteMsg()
                && IMMessengerInst.getInstance().isRoom(groupId) && IMMessengerInst.getInstance().isAdminOrSubAdmin(sessionId));

        // Counts as E2E when the item is E2E or the user's own E2E option is 2.
        boolean isE2EMessage = item.isE2E || zoomMessenger.e2eGetMyOption() == 2;

        // Unsupported items and any non-zero specialFlags block copy, edit, pin and quote.
        boolean specialMessage = item.isUnsupportedMessage || item.specialFlags != 0;

        boolean isSelfMessage = item.isSentByMe();

        boolean isEnableMsgCopy = zoomMessenger.msgCopyGetOption() == 1;

        boolean isEnableMultiForward = zoomMessenger.getFileAndTextMsgOption() == 1;

        // Reply needs replies allowed, no announcement mode, canChat, channel membership, an
        // unblocked active account, and no room contact.
        boolean canReply = !IMMessengerInst.getInstance().isReplyDisabled()
                && !isAnnouncement()
                && canChat()
                && isChannelMember()
                && !isBlockedUser
                && isAccountActive
                && !isZoomRoomContact;

        boolean hasServerTime = item.serverSideTime != 0;

        // 公告群中 管理员才能操作
        boolean canOper = (isAnnouncement() && isAnnouncementAdmin()) || (!isAnnouncement() && isChannelMember());
        // Pinning is never offered on the user's own messages or on special messages.
        boolean enablePin = isPinMessageEnabled
                && canChat()
                && canOper
                && !isBlockedUser
                && isAccountActive
                && !isZoomRoomContact
                && !isSelfMessage
                && !specialMessage;

        boolean isMyNoteSession = MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst());

        boolean needChatApps = zoomMessenger.getChatAppMessageShortcuts() != null;

        // May be null; every branch that offers it checks for null first.
        MessageMenuItem copyLinkItem = DeepLinkViewHelper.Companion.createCopyLinkMenuItem(R.string.zm_msg_copy_link_to_message_314715, getActivity(), linkContext);

        // Share and save-emoji apply to non-failed, non-E2E items in states 3 or 2, except types
        // 62, 63, 64 and 66; types 37 and 38 get share only when not E2E and code snippets are
        // allowed.
        if (!isFailedMessageItem) {
            if (item.messageType != 37 && item.messageType != 38) {
                if (!item.isE2E && zoomMessenger.e2eGetMyOption() != 2) {
                    if (item.messageType != 63 && item.messageType != 62
                            && item.messageType != 64 && item.messageType != 66) {
                        if (item.messageState == 3 || item.messageState == 2) {
                            boolean isFileTransferEnabled = !getMessengerInst().isFileTransferDisabled();
                            // Share needs an unrestricted, shareable item that is either a
                            // recorded message with recording enabled or a non-recorded one with
                            // file transfer on.
                            if (!FileSharingHelper.isRestricted(item) && item.canShare() && (
                                    (item.isRecordedMessage() && IMMessengerInst.getInstance().isEnableRecordMessage())
                                            || (!item.isRecordedMessage() && isFileTransferEnabled))) {
                                menus.add(new MessageMenuItem(context.getString(R.string.zm_btn_share), 9));
                            }
                            // Save-emoji also needs a local file path or an existing preview file.
                            if (!FileSharingHelper.isRestricted(item) && item.isSavableEmoji() && isFileTransferEnabled
                                    && (!TextUtils.isEmpty(item.localFilePath) || ZmFileUtils.isFileExist(item.previewPath))) {
                                menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_save_emoji_160566), 30));
                            }
                        }
                    }
                }
            } else if (!item.isE2E && !zoomMessenger.isCodeSnippetDisabled()) {
                menus.add(new MessageMenuItem(context.getString(R.string.zm_btn_share), 9));
            }
        }

        // For items with a server time whose thread does not exist or was deleted, reply and
        // follow or unfollow are added here before the type switch.
        if (canReply && (item.isNotExistThread || item.isDeletedThread) && hasServerTime) {
            // reply
            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));

            // Follow a thread
            ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
            // Follow is not offered in my-notes sessions or announcement mode, or when no thread
            // provider exists.
            if (!isMyNoteSession && threadDataProvider != null && !isAnnouncement) {
                if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                } else {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                }
            }

            // pin
            if (enablePin && !item.isNotExistThread && !item.isDeletedThread) {
                if (isPinned(item)) {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unpin_thread_196619), 42));
                } else {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_pin_thread_196619), 39));
                }
            }

            // bookmark
            if (!item.isE2E && !item.isNotExistThread && !item.isDeletedThread && !item.isPlaceholder()) {
                if (isBookmarked(item)) {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                } else {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                }
            }
        }

        // Types 0, 1, 34, 35, 59, 60, 67 and 68 share this branch; 67 and 68 count as rich text,
        // which gets no copy, quote or edit here, and 59 and 60 use the copy-text and quote-text
        // labels.
        switch (item.messageType) {
            case 0:
            case 1:
            case 34:
            case 35:
            case 59:
            case 60:
            case 67:
            case 68: {
                boolean richText = item.messageType == 68 || item.messageType == 67;
                // copy / quote
                if (isEnableMsgCopy && !TextUtils.isEmpty(item.message)) {
                    if (item.messageType != 60 && item.messageType != 59) {
                        if (!richText) {
                            if (!specialMessage) {
                                menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_copy_message), 21));
                            }

                            // Quote needs an unrestricted, non-own, non-special message from an
                            // active, unblocked account, operation rights, rich text enabled, no
                            // anchor, and posting rights in groups or canChat in one-to-one chats.
                            if (!isRestricted
                                    && !isSelfMessage
                                    && !specialMessage
                                    && !isBlockedUser
                                    && isAccountActive
                                    && canOper
                                    && IMMessengerInst.getInstance().isRichTextEnable()
                                    && anchorMsg == null
                                    && (isGroup && IMMessengerInst.getInstance().isCanPost(groupId)
                                    || !isGroup && canChat())) {
                                menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_quote_message_268214), 22));
                            }
                        }
                    } else {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_copy_text_137127), 21));
                        if (!isRestricted
                                && !isSelfMessage
                                && !isBlockedUser
                                && isAccountActive
                                && canOper
                                && IMMessengerInst.getInstance().isRichTextEnable()
                                && anchorMsg == null
                                && (isGroup && IMMessengerInst.getInstance().isCanPost(groupId)
                                || !isGroup && canChat())) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_quote_text_268214), 22));
                        }
                    }
                }

                // Follow, reply, share, mark, pin, bookmark, edit and delete are offered only for
                // items that are neither failed nor commands.
                if (!isFailedMessageItem && !isTextCmd && !isChatAppsCmd) {
                    ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
                    if (!isMyNoteSession && !isZoomRoomContact && threadDataProvider != null && !isAnnouncement) {
                        if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                        }
                    }

                    if (canReply && item.isThread) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                    }

                    // Share, mark, pin and bookmark are skipped for the user's own messages and
                    // special messages.
                    if (!isSelfMessage && !specialMessage) {
                        // share
                        if (isEnableMsgCopy) {
                            if (item.messageType != 60 && item.messageType != 59) {
                                if (!richText) {
                                    menus.add(new MessageMenuItem(context.getString(R.string.zm_btn_share), 18));
                                }
                            } else if (!isE2EMessage
                                    && isEnableMultiForward
                                    && !getMessengerInst().isFileTransferDisabled()) {
                                menus.add(new MessageMenuItem(context.getString(R.string.zm_btn_share), 18));
                            }
                        }

                        // mark as unread or read
                        if (!MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())) {
                            // isMarkedRead true offers "mark as read", otherwise "mark as unread".
                            if (isMarkedRead(item)) {
                                menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                            } else {
                                menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                            }
                        }

                        // pin
                        if (enablePin) {
                            if (isPinned(item)) {
                                menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unpin_thread_196619), 42));
                            } else {
                                menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_pin_thread_196619), 39));
                            }
                        }

                        // bookmark
                        if (!item.isE2E) {
                            if (isBookmarked(item)) {
                                menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                            } else {
                                menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                            }
                        }
                    }

                    // Edit needs an active, unblocked account, an editable item, canChat, and
                    // channel membership outside announcement mode or admin rights inside it;
                    // admin-restricted sessions without thread permission turn it off.
                    boolean enableEdit = isAccountActive && !isBlockedUser && item.isEditable() && canChat()
                            && (!isAnnouncement() && isChannelMember()
                            || isAnnouncement() && isAnnouncementAdmin());
                    if (isRestrictedSession(sessionId) && !isThreadAllowed()) {
                        enableEdit = false;
                    }

                    // The edit and delete block opens for editors or admin deleters; the delete
                    // label is delete when editing is allowed and remove otherwise.
                    if (enableEdit || bAdminDelete) {
                        boolean canEditE2E = false;
                        // E2E messages are editable only when the messenger allows E2E editing and
                        // the state is 7 or 2; my-notes sessions skip this E2E rule.
                        if (isE2EMessage && zoomMessenger.e2eGetCanEditMessage()) {
                            canEditE2E = item.messageState == 7 || item.messageState == 2;
                        }

                        // Edit message
                        if (enableEdit
                                && (!isE2EMessage
                                || MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())
                                || canEditE2E)
                                && anchorMsg == null
                                && !richText
                                && !specialMessage) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_edit_message_19884), 24));
                        }

                        // Delete / Remove
                        menus.add(createDeleteMenuItem(context, enableEdit));
                    }

                    if (copyLinkItem != null && DeepLinkViewHelper.Companion.canShowCopyLink(item, groupId, buddyJid,
                            isRestricted, canOper, IMMessengerInst.getInstance())) {
                        menus.add(copyLinkItem);
                    }
                } else {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_delete), 75));
                }

                // One entry with action 81 per shortcut of every chat app. setChatAppContext is
                // called first with the thread and context ids; session type is 12 for groups and
                // 11 otherwise. An icon missing from the shortcut falls back to the robot buddy's
                // local picture.
                if (needChatApps) {
                    ZMsgProtos.ChatAppsMessageShortcuts chatAppsMessageShortcuts = zoomMessenger.getChatAppMessageShortcuts();
                    zoomMessenger.setChatAppContext(sessionId, item.threadId, item.chatAppContextId);
                    for (ZMsgProtos.OneChatAppShortcuts shortcutOne : chatAppsMessageShortcuts.getMessageShortcutsList()) {
                        for (ZMsgProtos.OneChatAppShortcut shortcut : shortcutOne.getShortcutsList()) {
                            ChatAppShortcutParam chatAppParam = new ChatAppShortcutParam();
                            chatAppParam.setRobotJid(shortcutOne.getRobotJid());
                            chatAppParam.setZoomAppId(shortcut.getZoomappId());
                            chatAppParam.setLink(shortcut.getLink());
                            chatAppParam.setSessionType(isGroup ? 12 : 11);
                            chatAppParam.setSessionId(sessionId);
                            chatAppParam.setMessageId(item.threadId);
                            chatAppParam.setContextId(item.chatAppContextId);
                            chatAppParam.setSource(1);
                            chatAppParam.setActionId(shortcut.getActionId());
                            chatAppParam.setTitle(shortcut.getTitle());
                            chatAppParam.setLabel(shortcut.getLabel());
                            chatAppParam.setAction(shortcut.getAction());
                            chatAppParam.setHideApp(shortcut.getIsHideApp());
                            chatAppParam.setHideTitle(shortcut.getIsHideTitle());

                            String senderLogoPath = shortcut.getIconLocalPath();
                            if (ZmStringUtils.isEmptyOrNull(senderLogoPath)) {
                                ZoomBuddy buddy = zoomMessenger.getBuddyWithJID(shortcutOne.getRobotJid());
                                if (buddy != null) {
                                    senderLogoPath = buddy.getLocalPicturePath();
                                }
                            }
                            MessageMenuItem shortcutItem = new MessageMenuItem(shortcut.getLabel(), 81, senderLogoPath, chatAppParam);
                            shortcutItem.setSingleLine(true);
                            menus.add(shortcutItem);
                        }
                    }
                }
                break;
            }

            // Types 2, 3, 56 and 57: follow is offered here even in announcement mode and for room
            // contacts, and there is no share entry.
            case 2:
            case 3:
            case 56:
            case 57: {
                if (!isFailedMessageItem && !isTextCmd && !isChatAppsCmd) {
                    ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
                    if (!isMyNoteSession && threadDataProvider != null) {
                        if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                        }
                    }

                    if (canReply && item.isThread) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                    }

                    if (!isSelfMessage && !MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())) {
                        if (isMarkedRead(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                        }
                    }

                    if (enablePin) {
                        if (isPinned(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unpin_thread_196619), 42));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_pin_thread_196619), 39));
                        }
                    }

                    if (!item.isE2E) {
                        if (isBookmarked(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                        }
                    }

                    if (canDeleteMessage || bAdminDelete) {
                        menus.add(createDeleteMenuItem(context, canDeleteMessage));
                    }

                    if (copyLinkItem != null && DeepLinkViewHelper.Companion.canShowCopyLink(item, groupId, buddyJid,
                            isRestricted, canOper, getMessengerInst())) {
                        menus.add(copyLinkItem);
                    }
                    break;
                }
                menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_delete), 75));
                break;
            }

            // Types 4, 5, 27 and 28 add save-image when file transfer is allowed, also for failed
            // or command items, which then get delete too.
            case 4:
            case 5:
            case 27:
            case 28: {
                if (!isFailedMessageItem && !isTextCmd && !isChatAppsCmd) {
                    ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
                    if (!isMyNoteSession && !isZoomRoomContact && threadDataProvider != null && !isAnnouncement) {
                        if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                        }
                    }

                    if (canReply && item.isThread) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                    }

                    if (!isSelfMessage && !MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())) {
                        if (isMarkedRead(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                        }
                    }

                    if (enablePin) {
                        if (isPinned(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unpin_thread_196619), 42));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_pin_thread_196619), 39));
                        }
                    }

                    if (!item.isE2E) {
                        if (isBookmarked(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                        }
                    }

                    if (!getMessengerInst().isFileTransferDisabled()) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_btn_save_image), 27));
                    }

                    if (canDeleteMessage || bAdminDelete) {
                        menus.add(createDeleteMenuItem(context, canDeleteMessage));
                    }

                    if (copyLinkItem != null && DeepLinkViewHelper.Companion.canShowCopyLink(item, groupId, buddyJid,
                            isRestricted, canOper, IMMessengerInst.getInstance())) {
                        menus.add(copyLinkItem);
                    }
                    break;
                }
                if (!getMessengerInst().isFileTransferDisabled()) {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_btn_save_image), 27));
                }
                menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_delete), 75));
                break;
            }

            // Types 6 and 7 only get copy link, and only for non-failed, non-command items.
            case 6:
            case 7:
                if (copyLinkItem != null && !isFailedMessageItem && !isTextCmd && !isChatAppsCmd
                        && DeepLinkViewHelper.Companion.canShowCopyLink(item, groupId, buddyJid,
                        isRestricted, canOper, getMessengerInst())) {
                    menus.add(copyLinkItem);
                }
                break;

            // Types 10, 11, 45 and 46: a video extension adds save-video, 45 and 46 add copy-link
            // with action 3, and downloaded 10 or 11 add open-with.
            case 10:
            case 11:
            case 45:
            case 46: {
                if (!isFailedMessageItem && !isTextCmd && !isChatAppsCmd) {
                    ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
                    if (!isMyNoteSession && !isZoomRoomContact && threadDataProvider != null && !isAnnouncement) {
                        if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                        }
                    }

                    if (canReply && item.isThread) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                    }

                    if (!isSelfMessage && !MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())) {
                        if (isMarkedRead(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                        }
                    }

                    if (enablePin) {
                        if (isPinned(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unpin_thread_196619), 42));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_pin_thread_196619), 39));
                        }
                    }

                    if (!item.isE2E) {
                        if (isBookmarked(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                        }
                    }

                    // save to photo / save to device
                    String fileExtension = ZmMimeTypeUtils.getFileExtension(item.fileName);
                    if (ZmMimeTypeUtils.isVideoFile(fileExtension)) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_btn_save_video_315835), 19));
                    }

                    if (item.messageType == 46 || item.messageType == 45) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_copy_link_68764), 3));
                    }

                    if (item.isFileDownloaded) {
                        if (item.messageType == 10 || item.messageType == 11) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_btn_open_with_app_14906), 57));
                        }
                    }

                    if (canDeleteMessage || bAdminDelete) {
                        menus.add(createDeleteMenuItem(context, canDeleteMessage));
                    }

                    if (copyLinkItem != null && DeepLinkViewHelper.Companion.canShowCopyLink(item, groupId, buddyJid,
                            isRestricted, canOper, getMessengerInst())) {
                        menus.add(copyLinkItem);
                    }
                    break;
                }
                menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_delete), 75));
                break;
            }

            // These meeting types get copy URL, join and pin only when IMMessageHelper finds a
            // join URL for the message id; otherwise nothing is added.
            case 21:
            case 22:
            case 23:
            case 40:
            case 43:
            case 44:
                if (!TextUtils.isEmpty(IMMessageHelper.getJoinMeetingUrl(item.messageId))) {
                    if (isEnableMsgCopy) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_copy_url_160566), 12));
                    }
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_btn_mm_join_meeting_160566), 78));
                    if (enablePin) {
                        if (isPinned(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unpin_thread_196619), 42));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_pin_thread_196619), 39));
                        }
                    }
                }
                break;

            // Type 29 only offers bookmarking, and not for E2E items.
            case 29:
                if (!item.isE2E) {
                    if (isBookmarked(item)) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                    } else {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                    }
                }
                break;

            // Types 32 and 33 add save-emoji for non-E2E items and save-image, both only with file
            // transfer allowed; pin is not offered.
            case 32:
            case 33: {
                if (!isFailedMessageItem && !isTextCmd && !isChatAppsCmd) {
                    ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
                    if (!isMyNoteSession && threadDataProvider != null && !isAnnouncement) {
                        if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                        }
                    }

                    if (canReply && item.isThread) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                    }

                    if (!isSelfMessage && !MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())) {
                        if (isMarkedRead(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                        }
                    }

                    if (!item.isE2E) {
                        if (isBookmarked(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                        }
                    }

                    if (!isE2EMessage && !getMessengerInst().isFileTransferDisabled()) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_save_emoji_160566), 30));
                    }

                    if (!getMessengerInst().isFileTransferDisabled()) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_btn_save_image), 27));
                    }

                    if (canDeleteMessage || bAdminDelete) {
                        menus.add(createDeleteMenuItem(context, canDeleteMessage));
                    }

                    if (copyLinkItem != null && DeepLinkViewHelper.Companion.canShowCopyLink(item, groupId, buddyJid,
                            isRestricted, canOper, getMessengerInst())) {
                        menus.add(copyLinkItem);
                    }
                    break;
                }
                menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_delete), 75));
                break;
            }

            // Types 37 and 38 do not check failed or command state for follow, reply, mark, pin,
            // bookmark or delete; only copy link checks it.
            case 37:
            case 38: {
                ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
                if (!isMyNoteSession && threadDataProvider != null) {
                    if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                    } else {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                    }
                }

                if (canReply && item.isThread) {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                }

                if (!isSelfMessage && !MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())) {
                    if (isMarkedRead(item)) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                    } else {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                    }
                }

                if (enablePin) {
                    if (isPinned(item)) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unpin_thread_196619), 42));
                    } else {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_pin_thread_196619), 39));
                    }
                }

                if (!item.isE2E) {
                    if (isBookmarked(item)) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                    } else {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                    }
                }

                if (canDeleteMessage || bAdminDelete) {
                    menus.add(createDeleteMenuItem(context, canDeleteMessage));
                }

                if (copyLinkItem != null && !isFailedMessageItem && !isTextCmd && !isChatAppsCmd
                        && DeepLinkViewHelper.Companion.canShowCopyLink(item, groupId, buddyJid,
                        isRestricted, canOper, getMessengerInst())) {
                    menus.add(copyLinkItem);
                }
                break;
            }

            case 39:
                // Type 39 always gets share, with no other checks.
                menus.add(new MessageMenuItem(context.getString(R.string.zm_btn_share), 9));
                break;

            case 41:
                // Type 41 offers nothing on the user's own messages; reply also needs
                // item.isReplyAllowed, and copy uses the plain copy label.
                if (!isSelfMessage) {
                    ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
                    if (threadDataProvider != null && !isAnnouncement()) {
                        if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                        }
                    }

                    if (item.isThread && canReply && item.isReplyAllowed) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                    }

                    if (!MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())) {
                        if (isMarkedRead(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                        }
                    }

                    if (isEnableMsgCopy) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_copy_message), 21));
                    }

                    if (!item.isE2E) {
                        if (isBookmarked(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                        }
                    }
                }
                break;

            // Types 62, 63, 83 and 84 follow the common pattern but never get copy link.
            case 62:
            case 63:
            case 83:
            case 84: {
                if (!isFailedMessageItem && !isTextCmd && !isChatAppsCmd) {
                    ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
                    if (!isMyNoteSession && threadDataProvider != null && !isAnnouncement) {
                        if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                        }
                    }

                    if (canReply && item.isThread) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                    }

                    if (!isSelfMessage && !MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())) {
                        if (isMarkedRead(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                        }
                    }

                    if (enablePin) {
                        if (isPinned(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unpin_thread_196619), 42));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_pin_thread_196619), 39));
                        }
                    }

                    if (!item.isE2E) {
                        if (isBookmarked(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                        }
                    }

                    if (canDeleteMessage || bAdminDelete) {
                        menus.add(createDeleteMenuItem(context, canDeleteMessage));
                    }
                    break;
                }
                menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_delete), 75));
                break;
            }

            // Type 64 gets mark and bookmark without the self, my-notes or E2E checks, plus delete
            // when permitted.
            case 64:
                if (isMarkedRead(item)) {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                } else {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                }

                if (isBookmarked(item)) {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                } else {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                }

                if (canDeleteMessage || bAdminDelete) {
                    menus.add(createDeleteMenuItem(context, canDeleteMessage));
                }
                break;

            // Type 66 adds its entries in a different order from the other branches, with follow
            // after bookmark.
            case 66: {
                if (canReply && item.isThread) {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                }

                if (!isSelfMessage && !MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())) {
                    if (isMarkedRead(item)) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                    } else {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                    }
                }

                if (enablePin) {
                    if (isPinned(item)) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unpin_thread_196619), 42));
                    } else {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_pin_thread_196619), 39));
                    }
                }

                if (!item.isE2E) {
                    if (isBookmarked(item)) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                    } else {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                    }
                }

                ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
                if (!isMyNoteSession && threadDataProvider != null) {
                    if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                    } else {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                    }
                }

                if (copyLinkItem != null && !isFailedMessageItem && !isTextCmd && !isChatAppsCmd
                        && DeepLinkViewHelper.Companion.canShowCopyLink(item, groupId, buddyJid,
                        isRestricted, canOper, getMessengerInst())) {
                    menus.add(copyLinkItem);
                }

                if (canDeleteMessage || bAdminDelete) {
                    menus.add(createDeleteMenuItem(context, canDeleteMessage));
                }
                break;
            }

            // Types 69 and 70 never get a delete entry, failed or not.
            case 69:
            case 70:
                if (!isFailedMessageItem && !isTextCmd && !isChatAppsCmd) {
                    ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
                    if (!isMyNoteSession && threadDataProvider != null && !isAnnouncement) {
                        if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                        }
                    }

                    if (canReply && item.isThread) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                    }

                    if (!isSelfMessage && !MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())) {
                        if (isMarkedRead(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                        }
                    }

                    if (enablePin) {
                        if (isPinned(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unpin_thread_196619), 42));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_pin_thread_196619), 39));
                        }
                    }

                    if (!item.isE2E) {
                        if (isBookmarked(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_remove_274700), 54));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mme_menu_bookmark_274700), 51));
                        }
                    }

                    if (copyLinkItem != null && DeepLinkViewHelper.Companion.canShowCopyLink(item, groupId, buddyJid,
                            isRestricted, canOper, getMessengerInst())) {
                        menus.add(copyLinkItem);
                    }
                }
                break;

            case 76:
            case 77: {
                if (!isFailedMessageItem && !isTextCmd && !isChatAppsCmd) {
                    ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
                    if (!isMyNoteSession && threadDataProvider != null && !isAnnouncement) {
                        if (threadDataProvider.isThreadFollowed(sessionId, item.threadId)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unfollow_thread_88133), 63));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_follow_thread_88133), 60));
                        }
                    }

                    if (canReply && item.isThread) {
                        menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                    }

                    if (!isSelfMessage && !MyNotesHelper.isMyNotesSession(item.sessionId, getMessengerInst())) {
                        if (isMarkedRead(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_read_14491), 36));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_mm_lbl_mark_as_unread_95574), 33));
                        }
                    }

                    if (enablePin) {
                        if (isPinned(item)) {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_unpin_thread_196619), 42));
                        } else {
                            menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_pin_thread_196619), 39));
                        }
                    }

                    if (canDeleteMessage || bAdminDelete) {
                        menus.add(createDeleteMenuItem(context, canDeleteMessage));
                    }

                    // Types 76 and 77 use a meeting-chat copy-link label instead of the shared
                    // copyLinkItem.
                    MessageMenuItem meetingChatLinkItem = DeepLinkViewHelper.Companion.createCopyLinkMenuItem(R.string.zm_mm_lbl_copy_meeting_chat_377277, getActivity(), linkContext);
                    if (meetingChatLinkItem != null && DeepLinkViewHelper.Companion.canShowCopyLink(item, groupId, buddyJid,
                            isRestricted, canOper, getMessengerInst())) {
                        menus.add(meetingChatLinkItem);
                    }
                    break;
                }
                menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_delete), 75));
                break;
            }

            case 80:
            case 81:
                // Types 80 and 81 only offer reply.
                if (canReply && item.isThread) {
                    menus.add(new MessageMenuItem(context.getString(R.string.zm_lbl_add_reply_88133), 6));
                }
                break;

            default:
                break;
        }

        return menus;
    }

    /**
     * Tablets in landscape show the close button instead of the back image; every other case shows
     * the back image. Nothing happens until both views are bound.
     */
    @Override
    protected void updateBackButtons(Configuration newConfig) {
        if (backImageButton == null || closeButton == null) {
            return;
        }
        boolean isTablet = ZmDeviceUtils.isTablet(getContext());
        if (isTablet && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            backImageButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        } else {
            backImageButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReactionLabelClick(View v, MMMessageItem messageItem,
                                     ReactionEmoji emojiAddition,
                                     boolean isCheckedBackGroundAdd) {
        // A click before chat is enabled is only logged.
        if (!getChatOption().isChatEnable()) {
            ZMLog.i(getLogTag(), "onClickReactionLabel before web sign on, ignore");
            return;
        }

        if (messageItem == null || emojiAddition == null) {
            return;
        }

        ZoomMessenger zoomMessenger = getMessengerInst().getZoomMessenger();
        if (zoomMessenger == null) {
            return;
        }

        // A stream conflict, missing messenger or missing thread provider drops the click without
        // feedback.
        if (zoomMessenger.isStreamConflict()) {
            return;
        }

        ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
        if (threadDataProvider == null) {
            return;
        }

        String reactionLabel = emojiAddition.getEmoji();

        String requestId;
        // isCheckedBackGroundAdd true adds the reaction and false removes it; the emoji text is
        // mapped to its key by getEmojiStrKey in both cases.
        if (isCheckedBackGroundAdd) {
            requestId = threadDataProvider.addEmojiForMessage(messageItem.sessionId, messageItem.messageId,
                    threadDataProvider.getEmojiStrKey(reactionLabel),
                    null);
        } else {
            requestId = threadDataProvider.removeEmojiForMessage(messageItem.sessionId, messageItem.messageId,
                    threadDataProvider.getEmojiStrKey(reactionLabel),
                    null);
        }
        ZmStringUtils.isEmptyOrNull(requestId);
    }

    /**
     * Minimum gap in milliseconds between two accepted clicks on the same emoji, shared with the
     * per-emoji map emojiClickTimes.
     */
    private static final long EMOJI_CLICK_DELTA = 1000;

    @Override
    public void onEmojiClick(View v, int position, MMMessageItem messageItem,
                             CharSequence emoji) {
        if (emoji == null || messageItem == null) {
            return;
        }

        // Clicks at 1,000 ms and 1,800 ms differ by 800, under 1000, so the second is ignored; a
        // click at 2,100 ms, 1,100 after the first, passes.
        Long lastClickTime = emojiClickTimes.get(emoji);
        if (lastClickTime != null) {
            if (System.currentTimeMillis() - lastClickTime < EMOJI_CLICK_DELTA) {
                return;
            }
        }

        // The time is stored before the later checks, so a click dropped for a locked reaction,
        // conflict or missing provider still starts a new 1000 ms window.
        emojiClickTimes.put(emoji, System.currentTimeMillis());

        // Adds the reaction when the user has not used this emoji on the message yet, otherwise
        // removes it.
        boolean isCheckedBackGroundAdd = !hasMyReaction(messageItem, emoji);
        if (messageItem.isReactionLocked()) {
            handleLockedEmoji();
            return;
        }

        ZoomMessenger zoomMessenger = getMessengerInst().getZoomMessenger();
        if (zoomMessenger == null) {
            return;
        }

        if (zoomMessenger.isStreamConflict()) {
            return;
        }

        ThreadDataProvider threadDataProvider = zoomMessenger.getThreadDataProvider();
        if (threadDataProvider == null) {
            return;
        }

        String requestId;
        if (isCheckedBackGroundAdd) {
            requestId = threadDataProvider.addEmojiForMessage(messageItem.sessionId, messageItem.messageId,
                    threadDataProvider.getEmojiStrKey(emoji.toString()),
                    null);
        } else {
            requestId = threadDataProvider.removeEmojiForMessage(messageItem.sessionId, messageItem.messageId,
                    threadDataProvider.getEmojiStrKey(emoji.toString()),
                    null);
        }
        // The message is redrawn and the change animation started only when the request returned a
        // non-empty id.
        if (!ZmStringUtils.isEmptyOrNull(requestId)) {
            threadsRecyclerView.updateMessage(messageItem, false);

            onEmojiReactionChanged(v, position, isCheckedBackGroundAdd);
        }
    }

    @Override
    public void openMessageInfo(MMMessageItem msgItem) {
        // Message info gets this class name, isGroup and sessionId along with the item.
        IMMessageHelper.showMessageInfo(this, msgItem,
                getClass().getName(),
                isGroup, sessionId);
    }

    /**
     * PMC team-chat callbacks from the base class have no effect in this fragment.
     */
    @Override
    protected void onPmcOpenTeamChatInfo(IMProtos.PMCOpenTeamChatInfo open) {

    }

    @Override
    protected void onPmcCheckInTeamChatResp(ZMsgProtos.PMCCheckInTeamChatRespResult checkinResp) {

    }

    @Override
    protected void onPmcOpenTeamChatResp(ZMsgProtos.PMCOpenTeamChatRespResult openResp) {

    }

    @Override
    protected void onPmcTeamChatUpdated(ZMsgProtos.PMCTeamChatUpdatedInfo updatedInfo) {

    }
}
