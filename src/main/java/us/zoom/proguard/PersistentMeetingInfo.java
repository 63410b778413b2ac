package us.zoom.proguard;

import com.belrozo.cmmlib.CmmTime;

/** The persistent meeting of a PMC channel; times in seconds. */
public class PersistentMeetingInfo {
    public String joinUrl;
    public Long startTime;
    public Long endTime;
    public boolean noFixedTime;

    /** A meeting that can be joined. */
    public boolean isValid() {
        return joinUrl != null && !joinUrl.isEmpty();
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public boolean isNoFixedTime() {
        return noFixedTime;
    }

    /** Now is between start and end. */
    public boolean isInProgress() {
        long nowSec = CmmTime.getMMNow() / 1000;
        return startTime != null && endTime != null && startTime <= nowSec && nowSec < endTime;
    }
}
