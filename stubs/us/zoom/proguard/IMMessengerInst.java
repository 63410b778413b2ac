// Stand-in for the messaging engine (native library and server): the one chat messenger instance.
package us.zoom.proguard;

import com.belrozo.videobox.ptapp.MessengerUIListenerMgr;
import com.belrozo.videobox.ptapp.mm.ZoomGroup;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

public class IMMessengerInst extends MessengerInst {
    private static final IMMessengerInst INSTANCE = new IMMessengerInst();
    private final MessengerUIListenerMgr uiListenerMgr = new MessengerUIListenerMgr(this);
    private ZoomMessenger zoomMessenger = new ZoomMessenger();

    public static IMMessengerInst getInstance() {
        return INSTANCE;
    }

    @Override
    public ZoomMessenger getZoomMessenger() {
        return zoomMessenger;
    }

    /** Installs a messenger (a fresh one starts empty); null means none. */
    public void setZoomMessenger(ZoomMessenger zoomMessenger) {
        this.zoomMessenger = zoomMessenger;
    }

    public MessengerUIListenerMgr getMessengerUIListenerMgr() {
        return uiListenerMgr;
    }

    public boolean isRoom(String groupId) {
        ZoomGroup group = group(groupId);
        return group != null && group.isRoom();
    }

    public boolean isAdminOrSubAdmin(String groupId) {
        ZoomGroup group = group(groupId);
        return group != null && group.admins.contains(zoomMessenger.myJid);
    }

    /** A member may post, in an announcement group only an admin. */
    public boolean isCanPost(String groupId) {
        ZoomGroup group = group(groupId);
        return group != null && group.amIInGroup() && (!group.isAnnouncement() || isAdminOrSubAdmin(groupId));
    }

    public boolean isReplyDisabled() {
        return zoomMessenger == null || zoomMessenger.replyDisabled;
    }

    public boolean isEnableRecordMessage() {
        return zoomMessenger != null && zoomMessenger.recordMessageEnabled;
    }

    public boolean isRichTextEnable() {
        return zoomMessenger != null && zoomMessenger.richTextEnabled;
    }

    private ZoomGroup group(String groupId) {
        return zoomMessenger == null ? null : zoomMessenger.getGroupById(groupId);
    }
}
