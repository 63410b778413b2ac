package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.utils.BleDataUtils;

/** An A5 login payload: command 0x01, then the device id (6 bytes). */
public class ATLoginInfo {
    private final String deviceId;

    public ATLoginInfo(byte[] payload) { deviceId = payload == null || payload.length < 7 ? null : BleDataUtils.toHex(payload, 1, 7); }
    public String getDeviceId() { return deviceId; }
}
