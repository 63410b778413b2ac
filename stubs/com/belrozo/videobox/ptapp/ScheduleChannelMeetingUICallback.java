// Stand-in for the messaging engine (native library and server): its channel meeting-card callback hub.
package com.belrozo.videobox.ptapp;

import java.util.ArrayList;
import java.util.List;

public class ScheduleChannelMeetingUICallback {
    private static final ScheduleChannelMeetingUICallback INSTANCE = new ScheduleChannelMeetingUICallback();
    private final List<IZoomScheduleChannelMeetingUIListener> listeners = new ArrayList<>();

    public static ScheduleChannelMeetingUICallback getInstance() {
        return INSTANCE;
    }

    public void addListener(IZoomScheduleChannelMeetingUIListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(IZoomScheduleChannelMeetingUIListener l) {
        listeners.remove(l);
    }

    public void fireMeetingCardButtonVisibilityChanged(IMProtos.MeetingCardButtonChangeEvent event) {
        for (IZoomScheduleChannelMeetingUIListener l : new ArrayList<>(listeners)) {
            l.OnMeetingCardButtonVisibilityChanged(event);
        }
    }

    public void fireMeetingStatusChanged(IMProtos.ChannelMeetingStatus status) {
        for (IZoomScheduleChannelMeetingUIListener l : new ArrayList<>(listeners)) {
            l.OnMeetingStatusChanged(status);
        }
    }

    public void fireMeetingMemberChanged(IMProtos.ChannelMeetingEvent event) {
        for (IZoomScheduleChannelMeetingUIListener l : new ArrayList<>(listeners)) {
            l.OnMeetingMemberChanged(event);
        }
    }

    public interface IZoomScheduleChannelMeetingUIListener {
        void OnMeetingCardButtonVisibilityChanged(IMProtos.MeetingCardButtonChangeEvent event);

        void OnMeetingStatusChanged(IMProtos.ChannelMeetingStatus status);

        void OnMeetingMemberChanged(IMProtos.ChannelMeetingEvent event);
    }

    public static class SimpleScheduleChannelMeetingUIListener implements IZoomScheduleChannelMeetingUIListener {
        @Override
        public void OnMeetingCardButtonVisibilityChanged(IMProtos.MeetingCardButtonChangeEvent event) {
        }

        @Override
        public void OnMeetingStatusChanged(IMProtos.ChannelMeetingStatus status) {
        }

        @Override
        public void OnMeetingMemberChanged(IMProtos.ChannelMeetingEvent event) {
        }
    }
}
