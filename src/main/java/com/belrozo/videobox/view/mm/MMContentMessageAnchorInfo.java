package com.belrozo.videobox.view.mm;

import java.io.Serializable;

/** The message a chat view is opened at (read-only view). */
public class MMContentMessageAnchorInfo implements Serializable {
    public String sessionId;
    public String messageId;
    public long serverTime;
}
