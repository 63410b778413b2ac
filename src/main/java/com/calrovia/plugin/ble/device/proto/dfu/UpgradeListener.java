package com.calrovia.plugin.ble.device.proto.dfu;

import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSUpgradeState;

import java.util.UUID;

/** The handler a FirmwareUpgrade runs on. */
public interface UpgradeListener {
    void onProgress(int progress);

    void onUpgradeState(LSUpgradeState state, int errorCode);

    /** Writes to a DFU characteristic; writeType is a BluetoothGattCharacteristic WRITE_TYPE_*. */
    void writeData(byte[] data, UUID characteristic, int writeType);

    LSDeviceInfo getCurrentDevice();
}
