package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.data.LSDevicePairSetting;

/** Something the app pushes to a connected device's handler: a pairing answer. */
public class PushMessage {
    private final LSDevicePairSetting pairSetting;

    public PushMessage(LSDevicePairSetting pairSetting) { this.pairSetting = pairSetting; }
    public LSDevicePairSetting getPairSetting() { return pairSetting; }
}
