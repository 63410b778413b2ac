/*
 * setState only remembers the contact's JID. The dot is drawn by refresh, which looks the buddy up
 * in the engine and builds a new oval drawable every time. setDarkMode calls refresh but setState
 * does not, so callers must call refresh after setState to see the new contact.
 */
package com.belrozo.videobox.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belrozo.videobox.model.ZmBuddyMetaInfo;
import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

import us.zoom.proguard.IMMessengerInst;
import us.zoom.videomeetings.R;

/** A contact's presence dot, read from the engine on refresh: 0 offline (grey), 1 available, 2 busy, 3 away. */
public class PresenceStateView extends ImageView {
    private static final int[] COLORS = {0xFF9AA0A6, 0xFF2E9E4F, 0xFFE02828, 0xFFF2A900};
    private String jid;
    private boolean darkMode;

    public PresenceStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(ZmBuddyMetaInfo buddy) {
        // A null buddy clears the JID, so the next refresh draws the offline dot.
        jid = buddy == null ? null : buddy.getJid();
    }

    /** Dark mode rings the dot in the dark title bar's colour instead of white. */
    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
        refresh();
    }

    public void refresh() {
        ZoomMessenger messenger = IMMessengerInst.getInstance().getZoomMessenger();
        ZoomBuddy buddy = messenger == null || jid == null ? null : messenger.getBuddyWithJID(jid);
        // A missing messenger, a missing JID or an unknown buddy all count as presence 0.
        int presence = buddy == null ? 0 : buddy.getPresence();
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // A presence outside 0..3 falls back to index 0. For example, presence 7 is drawn in the
        // offline colour.
        dot.setColor(COLORS[presence >= 0 && presence < COLORS.length ? presence : 0]);
        // GradientDrawable takes the stroke width in pixels, so the ring is 2 px at every screen
        // density.
        dot.setStroke(2, darkMode ? getResources().getColor(R.color.zm_title_bar_dark, null) : Color.WHITE);
        setImageDrawable(dot);
    }
}
