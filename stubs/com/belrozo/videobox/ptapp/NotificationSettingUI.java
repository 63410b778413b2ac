// Stand-in for the messaging engine (native library and server): its notification-setting callback hub.
package com.belrozo.videobox.ptapp;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingUI {
    private static final NotificationSettingUI INSTANCE = new NotificationSettingUI();
    private final List<INotificationSettingUIListener> listeners = new ArrayList<>();

    public static NotificationSettingUI getInstance() {
        return INSTANCE;
    }

    public void addListener(INotificationSettingUIListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(INotificationSettingUIListener l) {
        listeners.remove(l);
    }

    public void fireUnreadBadgeSettingUpdated() {
        for (INotificationSettingUIListener l : new ArrayList<>(listeners)) {
            l.OnUnreadBadgeSettingUpdated();
        }
    }

    public void fireChannelsUnreadBadgeSettingUpdated(List<String> sessionIds) {
        for (INotificationSettingUIListener l : new ArrayList<>(listeners)) {
            l.OnChannelsUnreadBadgeSettingUpdated(sessionIds);
        }
    }

    public void fireMUCSettingUpdated(List<String> sessionIds) {
        for (INotificationSettingUIListener l : new ArrayList<>(listeners)) {
            l.OnMUCSettingUpdated(sessionIds);
        }
    }

    public interface INotificationSettingUIListener {
        void OnUnreadBadgeSettingUpdated();

        void OnChannelsUnreadBadgeSettingUpdated(List<String> sessionIds);

        void OnMUCSettingUpdated(List<String> sessionIds);
    }

    public static class SimpleNotificationSettingUIListener implements INotificationSettingUIListener {
        @Override
        public void OnUnreadBadgeSettingUpdated() {
        }

        @Override
        public void OnChannelsUnreadBadgeSettingUpdated(List<String> sessionIds) {
        }

        @Override
        public void OnMUCSettingUpdated(List<String> sessionIds) {
        }
    }
}
