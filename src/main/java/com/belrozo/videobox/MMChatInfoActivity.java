/*
 * Starts the chat info screen for a result. Each starter puts the group id or the buddy JID into
 * an argument bundle and builds SimpleFragmentActivity's intent with this class as host, so the
 * inherited onCreate shows MMChatInfoFragment.
 */
package com.belrozo.videobox;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrozo.videobox.fragment.MMChatInfoFragment;
import com.belrozo.videobox.model.ZmBuddyMetaInfo;

import us.zoom.proguard.IMNavigationHelper;
import us.zoom.uicommon.activity.ZMActivity;

/** Phone screen of a chat's info: who the group or buddy is. */
public class MMChatInfoActivity extends SimpleFragmentActivity {
    public static void showGroupChatInfo(Fragment caller, String groupId, int requestCode) {
        Bundle args = new Bundle();
        args.putString(IMNavigationHelper.EXTRA_GROUP_ID, groupId);
        // requireContext throws when the calling fragment is not attached.
        caller.startActivityForResult(intent(caller.requireContext(), MMChatInfoActivity.class, MMChatInfoFragment.class, args), requestCode);
    }

    public static void showBuddyChatInfo(ZMActivity caller, ZmBuddyMetaInfo buddy, String buddyJid, int requestCode) {
        Bundle args = new Bundle();
        args.putString(IMNavigationHelper.EXTRA_BUDDY_JID, buddyJid);
        caller.startActivityForResult(intent(caller, MMChatInfoActivity.class, MMChatInfoFragment.class, args), requestCode);
    }
}
