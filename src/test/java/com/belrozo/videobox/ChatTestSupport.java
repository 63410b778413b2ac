package com.belrozo.videobox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belrozo.videobox.fragment.IMThreadsFragment;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMMessageItem;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import us.zoom.proguard.IMMessengerInst;
import us.zoom.proguard.IMNavigationHelper;

/** Fills a fresh messaging engine and opens the chat screen on it, as the app's launcher does. */
public final class ChatTestSupport {
    private ChatTestSupport() {
    }

    /** A new engine with "me" signed in, installed as the one messenger. */
    public static ZoomMessenger engine() {
        ZoomMessenger m = new ZoomMessenger();
        m.addBuddy("me", "Me");
        m.myJid = "me";
        IMMessengerInst.getInstance().setZoomMessenger(m);
        return m;
    }

    /** Starts MMChatActivity for a group (isGroup) or a buddy jid, visible, with the main looper idle. */
    public static ActivityController<MMChatActivity> open(String id, boolean isGroup) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MMChatActivity.class)
                .putExtra(isGroup ? IMNavigationHelper.EXTRA_GROUP_ID : IMNavigationHelper.EXTRA_BUDDY_JID, id);
        ActivityController<MMChatActivity> controller = Robolectric.buildActivity(MMChatActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Adds a sent message (its own thread, 1 s after the session's last) from a sender to a session. */
    public static MMMessageItem message(ZoomMessenger m, String sessionId, String id, String from, CharSequence text) {
        List<MMMessageItem> messages = m.getSessionById(sessionId).getMessages();
        MMMessageItem item = new MMMessageItem();
        item.sessionId = sessionId;
        item.messageId = item.threadId = id;
        item.isThread = true;
        item.fromJid = from;
        item.message = text;
        item.messageState = 3;
        item.serverSideTime = 1000L * (messages.size() + 1);
        messages.add(item);
        return item;
    }

    public static IMThreadsFragment fragment(MMChatActivity activity) {
        return (IMThreadsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
