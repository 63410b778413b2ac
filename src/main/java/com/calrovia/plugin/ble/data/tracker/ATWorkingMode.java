package com.calrovia.plugin.ble.data.tracker;

/** What an A5 device is asked to do once connected (payload of the working-mode command 0x02). */
public enum ATWorkingMode {
    Pairing(1), Sync(2), BurnCode(3);

    private final int value;

    ATWorkingMode(int value) { this.value = value; }
    public int getValue() { return value; }
}
