package com.belrozo.videobox.model;

import java.io.Serializable;
import java.util.List;

/** Unread and @mention context handed to the thread screen. */
public class ThreadUnreadInfo implements Serializable {
    public List<String> mAtAllMsgIds;
    public List<String> mAtMsgIds;
    public List<String> mMarkUnreadMsgs;
    public List<String> mAtMeMsgIds;
    public boolean autoOpenKeyboard;
    public String deepLinkMessageId;
    public long readTime;
    public int unreadCount;
}
