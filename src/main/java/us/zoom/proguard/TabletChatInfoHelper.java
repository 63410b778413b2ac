/*
 * Both public methods lead to one builder. It keys the id by group or buddy as
 * IMNavigationHelper's thread arguments do, then adds the info fragment over the activity content
 * on the back stack.
 */
package us.zoom.proguard;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.belrozo.videobox.fragment.MMChatInfoFragment;
import com.belrozo.videobox.model.ZmBuddyMetaInfo;

/** Adds the chat-info screen to a tablet's manager; the buddy screen looks the buddy up by jid. */
public final class TabletChatInfoHelper {
    private TabletChatInfoHelper() {
    }

    public static void showGroupChatInfo(FragmentManager fm, String groupId, int requestCode, String callerClass) {
        show(fm, true, groupId, requestCode, callerClass);
    }

    public static void showBuddyChatInfo(FragmentManager fm, ZmBuddyMetaInfo buddy, String jid, int requestCode,
                                         String callerClass) {
        show(fm, false, jid, requestCode, callerClass);
    }

    private static void show(FragmentManager fm, boolean isGroup, String id, int requestCode, String callerClass) {
        // Without a manager nothing is shown and no error is raised.
        if (fm == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("isGroup", isGroup);
        // IMNavigationHelper's keys are reused, e.g. a buddy jid goes under buddyJid and a group
        // id under groupId.
        args.putString(isGroup ? IMNavigationHelper.EXTRA_GROUP_ID : IMNavigationHelper.EXTRA_BUDDY_JID, id);
        args.putInt("requestCode", requestCode);
        args.putString("callerClass", callerClass);
        // The fragment is added rather than replaced, so the chat stays underneath and Back pops
        // the info screen.
        fm.beginTransaction().add(android.R.id.content, MMChatInfoFragment.newInstance(args), "MMChatInfoFragment")
                .addToBackStack(null).commitAllowingStateLoss();
    }
}
