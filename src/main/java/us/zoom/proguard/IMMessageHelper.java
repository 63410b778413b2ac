/*
 * Looks a message up in the IM messenger to pull out its first meeting link, and opens the
 * message-info screen with the shared message bundle from IMNavigationHelper plus caller-specific
 * keys.
 */
package us.zoom.proguard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrozo.videobox.SimpleFragmentActivity;
import com.belrozo.videobox.fragment.MMMessageInfoFragment;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMMessageItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Message helpers of the IM messenger. */
public final class IMMessageHelper {
    private static final Pattern URL = Pattern.compile("(?i)https?://\\S+");

    private IMMessageHelper() {
    }

    /** The first meeting link in the message's text, or null. */
    public static String getJoinMeetingUrl(String messageId) {
        ZoomMessenger zm = IMMessengerInst.getInstance().getZoomMessenger();
        MMMessageItem item = zm == null ? null : zm.getMessageById(messageId);
        if (item == null || item.message == null) {
            return null;
        }
        Matcher m = URL.matcher(item.message);
        // Candidates are tried in text order; ordinary links are skipped, so a message with only
        // non-meeting links returns null.
        while (m.find()) {
            if (LinkTypeUtils.isMeetingUrl(m.group())) {
                return m.group();
            }
        }
        return null;
    }

    /** Opens the message-info screen (args "sessionId", "messageId", "message", "isGroup", "callerClass"). */
    public static void showMessageInfo(Fragment fragment, MMMessageItem item, String callerClass, boolean isGroup,
                                       String sessionId) {
        // Without a context no screen can start, and requireContext below would throw.
        if (item == null || fragment.getContext() == null) {
            return;
        }
        // The bundle already has sessionId from the item; the caller's sessionId then replaces it.
        Bundle args = IMNavigationHelper.messageArgs(item);
        args.putString("sessionId", sessionId);
        args.putBoolean("isGroup", isGroup);
        args.putString("callerClass", callerClass);
        SimpleFragmentActivity.show(fragment.requireContext(), MMMessageInfoFragment.class, args);
    }
}
