package us.zoom.proguard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrozo.videobox.SimpleFragmentActivity;
import com.belrozo.videobox.fragment.MMSessionSearchFragment;
import com.belrozo.videobox.model.ZmBuddyMetaInfo;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMMessageItem;

/** Chat helpers of the IM messenger. */
public final class IMChatHelper {
    private IMChatHelper() {
    }

    /** Video calls need the messenger online with chat on. */
    public static boolean isVideoCallEnabled() {
        ZoomMessenger zm = IMMessengerInst.getInstance().getZoomMessenger();
        return zm != null && zm.isConnectionGood() && zm.imChatGetOption() != 2;
    }

    /** Opens the search screen of one session (arg "sessionId"). */
    public static void openSessionSearch(Fragment fragment, int requestCode, String sessionId) {
        Bundle args = new Bundle();
        args.putString("sessionId", sessionId);
        SimpleFragmentActivity.show(fragment, MMSessionSearchFragment.class, args, requestCode);
    }

    /** The sender of a message as a contact, or null when unknown. */
    public static ZmBuddyMetaInfo getContactFromMessage(MMMessageItem item, MessengerInst inst) {
        ZoomMessenger zm = inst == null ? null : inst.getZoomMessenger();
        if (zm == null || item == null || item.fromJid == null) {
            return null;
        }
        return ZmBuddyMetaInfo.fromZoomBuddy(zm.getBuddyWithJID(item.fromJid), inst);
    }
}
