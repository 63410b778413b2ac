// Stand-in for the messaging engine (native library and server): per-session notification settings.
package com.belrozo.videobox.ptapp.mm;

import com.belrozo.videobox.ptapp.NotificationSettingUI;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NotificationSettingMgr {
    private final Set<String> mutedSessions = new HashSet<>();

    public boolean isMutedSession(String sessionId) {
        return mutedSessions.contains(sessionId);
    }

    /** Mutes or unmutes a session and tells the setting listeners. */
    public void setMutedSession(String sessionId, boolean muted) {
        if (muted ? mutedSessions.add(sessionId) : mutedSessions.remove(sessionId)) {
            NotificationSettingUI.getInstance().fireMUCSettingUpdated(Collections.singletonList(sessionId));
        }
    }
}
