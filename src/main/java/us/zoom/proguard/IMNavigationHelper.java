/*
 * Builds the intents and argument bundles that move the user into a chat, a thread or the forward
 * screen. Chat openers share chatIntent for the anchor and flags and then add one identity extra.
 * Thread openers share threadArgs, so phone and tablet paths carry the same keys. The tablet paths
 * push MMThreadFragment onto the given manager's back stack through addThread instead of starting
 * an activity.
 */
package us.zoom.proguard;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrozo.videobox.MMChatActivity;
import com.belrozo.videobox.SimpleFragmentActivity;
import com.belrozo.videobox.fragment.MMForwardFragment;
import com.belrozo.videobox.fragment.MMThreadFragment;
import com.belrozo.videobox.model.ThreadUnreadInfo;
import com.belrozo.videobox.model.ZmBuddyMetaInfo;
import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.view.mm.MMContentMessageAnchorInfo;
import com.belrozo.videobox.view.mm.MMMessageItem;

import us.zoom.uicommon.activity.ZMActivity;

/**
 * Opens chats, threads and the forward screen. Chats open in {@link MMChatActivity}, whose extras name the
 * group or buddy; threads and forward open in {@link SimpleFragmentActivity}, or on tablets in the given manager.
 * Buddy screens look the buddy up by jid.
 */
public final class IMNavigationHelper {
    /**
     * threadArgs and TabletChatInfoHelper store the id under this key or under EXTRA_BUDDY_JID,
     * chosen by isGroup.
     */
    public static final String EXTRA_GROUP_ID = "groupId";
    public static final String EXTRA_BUDDY_JID = "buddyJid";

    private IMNavigationHelper() {
    }

    public static void openGroupChat(ZMActivity activity, String groupId, MMContentMessageAnchorInfo anchor,
                                     boolean pushNotification, boolean jumpToChatThread) {
        activity.startActivity(chatIntent(activity, anchor, pushNotification, jumpToChatThread)
                .putExtra(EXTRA_GROUP_ID, groupId));
    }

    public static void openBuddyChat(ZMActivity activity, ZoomBuddy buddy, MMContentMessageAnchorInfo anchor,
                                     boolean pushNotification, boolean jumpToChatThread) {
        // buddy must be non-null, since getJid is called on it without a check.
        activity.startActivity(chatIntent(activity, anchor, pushNotification, jumpToChatThread)
                .putExtra(EXTRA_BUDDY_JID, buddy.getJid()));
    }

    private static Intent chatIntent(ZMActivity activity, MMContentMessageAnchorInfo anchor,
                                     boolean pushNotification, boolean jumpToChatThread) {
        Intent intent = new Intent(activity, MMChatActivity.class);
        // A null anchor adds no extra at all rather than a null value.
        if (anchor != null) {
            intent.putExtra("anchorMsg", anchor);
        }
        return intent.putExtra("pushNotification", pushNotification)
                .putExtra("jump_to_chat_thread", jumpToChatThread);
    }

    /** Opens the forward screen with the message (and the reaction, if any); false when nothing to forward. */
    public static boolean forwardMessage(Fragment fragment, MMMessageItem item, ReactionEmoji emoji) {
        // These checks come before messageArgs, which reads fields of item, and before
        // requireContext, which throws without a context.
        if (fragment == null || item == null || fragment.getContext() == null) {
            return false;
        }
        Bundle args = messageArgs(item);
        // With no reaction the emoji key is absent, not null.
        if (emoji != null) {
            args.putString("emoji", emoji.getEmoji());
        }
        SimpleFragmentActivity.show(fragment.requireContext(), MMForwardFragment.class, args);
        return true;
    }

    /** Args "sessionId", "messageId" and "message" (the text) of a message screen. */
    static Bundle messageArgs(MMMessageItem item) {
        // Callers add to or overwrite keys on the returned bundle; IMMessageHelper replaces
        // sessionId, for example.
        Bundle args = new Bundle();
        args.putString("sessionId", item.sessionId);
        args.putString("messageId", item.messageId);
        args.putCharSequence("message", item.message);
        return args;
    }

    public static void showGroupThreadOnTablet(FragmentManager fm, String groupId, String threadId,
                                               ThreadUnreadInfo unreadInfo) {
        // Tablet threads pass 0 as the server time and carry no anchor, unlike showGroupThread.
        addThread(fm, threadArgs(true, groupId, threadId, 0L, unreadInfo));
    }

    public static void showBuddyThreadOnTablet(FragmentManager fm, ZmBuddyMetaInfo buddy, String jid,
                                               String threadId, ThreadUnreadInfo unreadInfo) {
        addThread(fm, threadArgs(false, jid, threadId, 0L, unreadInfo));
    }

    public static void showGroupThread(Fragment fragment, String groupId, String threadId, long threadSvrTime,
                                       MMContentMessageAnchorInfo anchor, ThreadUnreadInfo unreadInfo, int requestCode) {
        Bundle args = threadArgs(true, groupId, threadId, threadSvrTime, unreadInfo);
        // Only this group path can carry an anchor; bundles from threadArgs have no anchorMsg key
        // otherwise.
        if (anchor != null) {
            args.putSerializable("anchorMsg", anchor);
        }
        SimpleFragmentActivity.show(fragment, MMThreadFragment.class, args, requestCode);
    }

    public static void showBuddyThread(Fragment fragment, ZmBuddyMetaInfo buddy, String jid, String threadId,
                                       long threadSvrTime, ThreadUnreadInfo unreadInfo, int requestCode) {
        SimpleFragmentActivity.show(fragment, MMThreadFragment.class,
                threadArgs(false, jid, threadId, threadSvrTime, unreadInfo), requestCode);
    }

    private static Bundle threadArgs(boolean isGroup, String sessionId, String threadId, long threadSvrTime,
                                     ThreadUnreadInfo unreadInfo) {
        Bundle args = new Bundle();
        args.putBoolean("isGroup", isGroup);
        // The id is stored twice, under the key chosen by isGroup and under sessionId, e.g.
        // isGroup true with "g1" gives groupId=g1 and sessionId=g1.
        args.putString(isGroup ? EXTRA_GROUP_ID : EXTRA_BUDDY_JID, sessionId);
        args.putString("sessionId", sessionId);
        args.putString("threadId", threadId);
        args.putLong("threadSvr", threadSvrTime);
        // A null unreadInfo is stored as a null value under the key.
        args.putSerializable("threadUnreadInfo", unreadInfo);
        return args;
    }

    private static void addThread(FragmentManager fm, Bundle args) {
        // A null manager does nothing, so tablet callers get no error when there is no host.
        if (fm != null) {
            // The fragment is added over the activity content and put on the back stack so Back
            // removes it; commitAllowingStateLoss lets the add go through even after the host has
            // saved its state.
            fm.beginTransaction().add(android.R.id.content, MMThreadFragment.newInstance(args), "MMThreadFragment")
                    .addToBackStack(null).commitAllowingStateLoss();
        }
    }
}
