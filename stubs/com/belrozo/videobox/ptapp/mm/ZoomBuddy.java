// Stand-in for the messaging engine (native library and server): a contact. A run sets the public fields.
package com.belrozo.videobox.ptapp.mm;

public class ZoomBuddy {
    private final String jid;
    public String screenName, phoneNumber, localPicturePath;
    /** accountStatus: 0 active, 1 deactivated, 2 deleted. presenceStatus 4 with presence 2: sharing screen. */
    public int accountStatus, presence, presenceStatus, contactType;
    public boolean canChat = true, externalContact, room;

    public ZoomBuddy(String jid, String screenName) {
        this.jid = jid;
        this.screenName = screenName;
    }

    public String getJid() {
        return jid;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLocalPicturePath() {
        return localPicturePath;
    }

    public int getAccountStatus() {
        return accountStatus;
    }

    public int getPresence() {
        return presence;
    }

    public int getPresenceStatus() {
        return presenceStatus;
    }

    public int getContactType() {
        return contactType;
    }

    public boolean isContactCanChat() {
        return canChat && accountStatus == 0;
    }

    public boolean isExternalContact() {
        return externalContact;
    }

    public boolean isZoomRoom() {
        return room;
    }
}
