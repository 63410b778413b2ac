package com.calrovia.plugin.ble.data.tracker;

/** The tracker's low-battery report, with its battery level in percent. */
public class ATMoodBattery extends ATDeviceData {
    public static final int TYPE = 0x54;
    private final int battery;

    public ATMoodBattery(int battery) {
        super(TYPE);
        this.battery = battery;
    }

    public int getBattery() { return battery; }
}
