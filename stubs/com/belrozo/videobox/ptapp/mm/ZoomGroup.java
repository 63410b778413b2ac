// Stand-in for the messaging engine (native library and server): a group chat or channel. A run sets the public fields.
package com.belrozo.videobox.ptapp.mm;

import java.util.ArrayList;
import java.util.List;

import us.zoom.proguard.PersistentMeetingInfo;

public class ZoomGroup {
    private final ZoomMessenger messenger;
    private final String groupID;
    public String groupName, classificationID;
    /** room: a channel (not a group chat); pmc: a persistent-meeting channel; announcement: only admins post. */
    public boolean room, spotChannel, pmc, announcement, needInsertPMCSysMsg;
    public PersistentMeetingInfo meetingInfo;
    public final List<String> members = new ArrayList<>(), admins = new ArrayList<>();

    ZoomGroup(ZoomMessenger messenger, String groupID, String groupName) {
        this.messenger = messenger;
        this.groupID = groupID;
        this.groupName = groupName;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<String> getMembers() {
        return members;
    }

    public boolean amIInGroup() {
        return messenger.myJid != null && members.contains(messenger.myJid);
    }

    public boolean isRoom() {
        return room;
    }

    public boolean isSpotChannel() {
        return spotChannel;
    }

    public boolean isPMCGroup() {
        return pmc;
    }

    public boolean isAnnouncement() {
        return announcement;
    }

    /** True until the PMC notice is inserted into this group (insertSystemMessage, type 63). */
    public boolean isNeedInsertPMCGroupChatSysMsg() {
        return pmc && needInsertPMCSysMsg;
    }

    public String getGroupClassificationID() {
        return classificationID;
    }

    /** The meeting as last received; refresh asks the server again, which here has nothing newer. */
    public PersistentMeetingInfo getPersistentMeetingInfo(boolean refresh) {
        return meetingInfo;
    }
}
