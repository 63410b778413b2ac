package com.calrovia.plugin.ble.data.tracker;

/** Value of the battery characteristic: one byte, percent. */
public class ATBatteryInfo {
    private final int battery;

    public ATBatteryInfo(byte[] value) { battery = value == null || value.length == 0 ? 0 : value[0] & 0xFF; }
    public int getBattery() { return battery; }
}
