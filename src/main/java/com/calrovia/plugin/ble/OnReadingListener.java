package com.calrovia.plugin.ble;

import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;

/** Result of a read from a connected tracker. */
public abstract class OnReadingListener {
    public abstract void onDeviceBatteryInfoUpdate(String mac, ATBatteryInfo batteryInfo);
}
