// Stand-in for the messaging engine (native library and server): "remind me" reminders on messages.
package com.belrozo.videobox.ptapp.mm;

import java.util.ArrayList;
import java.util.List;

public class ZoomMessageReminderMgr {
    private final List<Reminder> reminders = new ArrayList<>();
    public int maxReminderCount = 20;

    public List<Reminder> getReminders() {
        return reminders;
    }

    public int getMaxReminderCount() {
        return maxReminderCount;
    }

    /** The timeout of the reminder on this message, or null when it has none. */
    public Integer getReminderTimeout(String sessionId, long serverTime) {
        Reminder r = find(sessionId, serverTime);
        return r == null ? null : r.timeout;
    }

    /** Sets the message's reminder (replacing its old one); false at the limit. */
    public boolean addReminder(String sessionId, long serverTime, int timeout) {
        Reminder old = find(sessionId, serverTime);
        if (old == null && reminders.size() >= maxReminderCount) {
            return false;
        }
        reminders.remove(old);
        reminders.add(new Reminder(sessionId, serverTime, timeout));
        return true;
    }

    private Reminder find(String sessionId, long serverTime) {
        for (Reminder r : reminders) {
            if (r.serverTime == serverTime && r.sessionId.equals(sessionId)) {
                return r;
            }
        }
        return null;
    }

    public static class Reminder {
        public final String sessionId;
        public final long serverTime;
        public final int timeout;

        Reminder(String sessionId, long serverTime, int timeout) {
            this.sessionId = sessionId;
            this.serverTime = serverTime;
            this.timeout = timeout;
        }
    }
}
