/*
 * Adds a display name to the arguments it was handed, before its view lists them. On creation it
 * reads a group id and a buddy JID from the arguments and looks both up in the messenger. It then
 * writes the group's name, or else the buddy's screen name, into the same bundle under "name".
 */
package com.belrozo.videobox.fragment;

import android.os.Bundle;

import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.ptapp.mm.ZoomGroup;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

import us.zoom.proguard.IMMessengerInst;
import us.zoom.proguard.IMNavigationHelper;

/** Chat info (plain screen): shows what it was handed plus the "name" of the group or buddy it names. */
public class MMChatInfoFragment extends SimpleArgsFragment {
    public static MMChatInfoFragment newInstance(Bundle args) {
        return withArgs(new MMChatInfoFragment(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        ZoomMessenger messenger = IMMessengerInst.getInstance().getZoomMessenger();
        // Without arguments or a messenger, nothing is added and the screen lists only what it was
        // handed.
        if (args == null || messenger == null) {
            return;
        }
        ZoomGroup group = messenger.getGroupById(args.getString(IMNavigationHelper.EXTRA_GROUP_ID));
        ZoomBuddy buddy = messenger.getBuddyWithJID(args.getString(IMNavigationHelper.EXTRA_BUDDY_JID));
        // The group wins when both ids resolve. When neither resolves, "name" is still put with a
        // null value, so the list shows "name: null".
        args.putString("name", group != null ? group.getGroupName() : buddy != null ? buddy.getScreenName() : null);
    }
}
