package com.calrovia.plugin.ble.device.proto;

import android.bluetooth.BluetoothGatt;

import com.calrovia.plugin.ble.link.gatt.GattOperationResult;

import java.util.UUID;

/** Receives the GATT events of a firmware upgrade. */
public abstract class DfuCallback {
    public abstract void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    public abstract void onCharacteristicChanged(UUID service, UUID characteristic, byte[] data);

    /** data is the value written. */
    public abstract void onCharacteristicWrite(UUID service, UUID characteristic, byte[] data, GattOperationResult result);
}
