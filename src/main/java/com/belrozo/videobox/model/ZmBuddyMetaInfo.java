/*
 * Copies a ZoomBuddy's JID, screen name, contact type, Zoom Room flag and phone number into a
 * serializable object at one moment. The getters return these copies. The object also serves as
 * its own IBuddyExtendInfo, so getBuddyExtendInfo hands back this instance. Phone lookups go
 * through getNormalizedPhoneNumber.
 */
package com.belrozo.videobox.model;

import com.belrozo.videobox.ptapp.mm.ZoomBuddy;

import java.io.Serializable;
import java.util.ArrayList;

import us.zoom.business.buddy.IBuddyExtendInfo;
import us.zoom.proguard.MessengerInst;

/** UI-side snapshot of a contact; it is its own extended info. */
public class ZmBuddyMetaInfo implements IBuddyExtendInfo, Serializable {
    private String jid;
    private String screenName;
    private int contactType;
    private boolean zoomRoomContact;
    private final ArrayList<String> normalizedPhoneNumbers = new ArrayList<>();

    /** A snapshot of the buddy, or null for none. */
    public static ZmBuddyMetaInfo fromZoomBuddy(ZoomBuddy buddy, MessengerInst inst) {
        if (buddy == null) {
            return null;
        }
        ZmBuddyMetaInfo info = new ZmBuddyMetaInfo();
        info.jid = buddy.getJid();
        info.screenName = buddy.getScreenName();
        info.contactType = buddy.getContactType();
        info.zoomRoomContact = buddy.isZoomRoom();
        String phone = buddy.getPhoneNumber();
        if (phone != null && !phone.isEmpty()) {
            // Keeps only the digits, plus a leading "+" when the original had one. For example,
            // "+1 (555) 010-0000" becomes "+15550100000". A null or empty number adds no entry.
            info.normalizedPhoneNumbers.add((phone.startsWith("+") ? "+" : "") + phone.replaceAll("\\D", ""));
        }
        return info;
    }

    public String getJid() {
        return jid;
    }

    public String getScreenName() {
        return screenName;
    }

    public int getContactType() {
        return contactType;
    }

    public boolean isZoomRoomContact() {
        return zoomRoomContact;
    }

    public IBuddyExtendInfo getBuddyExtendInfo() {
        return this;
    }

    @Override
    public String getNormalizedPhoneNumber(int index) {
        // Any index outside the list, including a negative one, yields null instead of throwing.
        // At most one number is stored, so only index 0 can return a value.
        return index >= 0 && index < normalizedPhoneNumbers.size() ? normalizedPhoneNumbers.get(index) : null;
    }
}
