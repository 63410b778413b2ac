package com.calrovia.plugin.ble;

import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;

/** Pairing: questions to answer with LSBluetoothManager.pushPairSetting, then the device's result. */
public abstract class OnPairingListener {
    /** status 0 means paired; any other value is the device's refusal code. */
    public abstract void onStateChanged(LSDeviceInfo device, int status);

    public abstract void onMessageUpdate(String mac, LSDevicePairSetting message);
}
