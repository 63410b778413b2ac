package com.calrovia.plugin.ble.data.tracker;

/** The tracker's own description, sent as a file when a sync starts. */
public class ATDeviceInfo extends ATDeviceData {
    public static final int TYPE = 0x51;
    private final String firmwareVersion;

    public ATDeviceInfo(String firmwareVersion) {
        super(TYPE);
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() { return firmwareVersion; }
}
