package com.calrovia.plugin.ble;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;

/** Link states and data of the synced devices, on the main thread. */
public abstract class OnSyncingListener {
    public abstract void onStateChanged(String broadcastId, LSConnectState state);

    /** type is the data's first payload byte (ATDeviceData.getType()). */
    public abstract void onActivityTrackerDataUpdate(String broadcastId, int type, ATDeviceData data);

    public abstract void onBloodPressureDataUpdate(String broadcastId, LSBloodPressure bloodPressure);
}
