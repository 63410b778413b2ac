package com.belrozo.videobox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belrozo.videobox.fragment.IMThreadsFragment;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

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

    public static IMThreadsFragment fragment(MMChatActivity activity) {
        return (IMThreadsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
