package com.calrovia.plugin.ble;

import android.bluetooth.BluetoothDevice;

import com.calrovia.plugin.ble.data.LSDeviceInfo;

/** Scan results; onSearchResults is called once per matching device and search. */
public abstract class OnSearchingListener {
    /** Every advertising device seen, before it is matched. */
    public void onBluetoothDeviceFound(BluetoothDevice device) { }

    public abstract void onSearchResults(LSDeviceInfo device);

    public void onSystemBondDevice(BluetoothDevice device) { }

    public void onSystemConnectedDevice(String address, String name) { }
}
