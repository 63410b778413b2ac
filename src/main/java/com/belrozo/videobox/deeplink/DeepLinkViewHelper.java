package com.belrozo.videobox.deeplink;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.belrozo.videobox.view.mm.MMMessageItem;

import us.zoom.proguard.MessageMenuItem;
import us.zoom.proguard.MessengerInst;

/** "Copy link to message" menu entry and when to offer it. Called as {@code DeepLinkViewHelper.Companion.x(...)}. */
public final class DeepLinkViewHelper {
    public static final Companion Companion = new Companion();

    private DeepLinkViewHelper() {
    }

    public static final class Companion {
        private Companion() {
        }

        /** The entry with the given label, or null without a screen or a link context (the session id). */
        public MessageMenuItem createCopyLinkMenuItem(int labelRes, FragmentActivity activity, String linkContext) {
            if (activity == null || TextUtils.isEmpty(linkContext)) {
                return null;
            }
            return new MessageMenuItem(activity.getString(labelRes), 3); // action 3: copy link
        }

        /**
         * A link is offered for a message the server knows (id and server time, not failed, not E2E) in a
         * group or buddy chat that is not restricted and where I may act, while the messenger is there.
         */
        public boolean canShowCopyLink(MMMessageItem item, String groupId, String buddyJid,
                                       Boolean isRestricted, Boolean canOper, MessengerInst inst) {
            if (item == null || inst == null || inst.getZoomMessenger() == null) {
                return false;
            }
            if (TextUtils.isEmpty(groupId) && TextUtils.isEmpty(buddyJid)) {
                return false;
            }
            if (Boolean.TRUE.equals(isRestricted) || !Boolean.TRUE.equals(canOper)) {
                return false;
            }
            return !TextUtils.isEmpty(item.messageId) && item.serverSideTime != 0
                    && item.messageState != 4 && !item.isE2E;
        }
    }
}
