// Stand-in for the messaging engine (native library and server): a chat session and its messages.
package com.belrozo.videobox.ptapp.mm;

import com.belrozo.videobox.view.mm.MMMessageItem;

import java.util.ArrayList;
import java.util.List;

public class ZoomChatSession {
    private final String sessionId;
    private final List<MMMessageItem> messages = new ArrayList<>();
    /** Server time (ms) up to which I have read. */
    public long readedMsgTime;

    ZoomChatSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The messages in time order; a run adds to this list. */
    public List<MMMessageItem> getMessages() {
        return messages;
    }

    public long getReadedMsgTime() {
        return readedMsgTime;
    }

    /** Messages from others newer than the read time. */
    public int getUnreadMessageCount() {
        int count = 0;
        for (MMMessageItem m : messages) {
            if (!m.isSentByMe() && m.serverSideTime > readedMsgTime) {
                count++;
            }
        }
        return count;
    }
}
