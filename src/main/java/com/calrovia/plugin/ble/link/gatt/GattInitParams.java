package com.calrovia.plugin.ble.link.gatt;

import com.calrovia.plugin.ble.OnPairingListener;
import com.calrovia.plugin.ble.OnSyncingListener;
import com.calrovia.plugin.ble.data.LSDeviceInfo;

/** What a handler is given for one device: its mode, its record and the listeners to report to. */
public class GattInitParams {
    public final ConnectionMode mode;
    public final LSDeviceInfo deviceInfo;
    public final OnSyncingListener syncListener;
    public final OnPairingListener pairListener;

    public GattInitParams(ConnectionMode mode, LSDeviceInfo deviceInfo, OnSyncingListener syncListener, OnPairingListener pairListener) {
        this.mode = mode;
        this.deviceInfo = deviceInfo;
        this.syncListener = syncListener;
        this.pairListener = pairListener;
    }
}
