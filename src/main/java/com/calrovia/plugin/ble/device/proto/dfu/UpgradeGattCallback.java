/*
 * Receives GATT events for an upgrade and passes them to its FirmwareUpgrade. Notifications go to
 * handleNotification and write results to handleWriteResult, but only when the ids are present,
 * the upgrade is not cancelled and the service is the DFU service. MTU changes are only logged.
 */
package com.calrovia.plugin.ble.device.proto.dfu;

import android.bluetooth.BluetoothGatt;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.proto.DfuCallback;
import com.calrovia.plugin.ble.device.proto.DfuUuids;
import com.calrovia.plugin.ble.link.log.LogType;
import com.calrovia.plugin.ble.link.gatt.GattOperationResult;

import java.util.UUID;

class UpgradeGattCallback extends DfuCallback {
    final FirmwareUpgrade owner;

    UpgradeGattCallback(FirmwareUpgrade firmwareUpgrade) {
        this.owner = firmwareUpgrade;
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        String logMessage = "A6OtaPlugin.onMtuChanged:" + mtu + "; staus=" + status;
        owner.printLogMessage(owner.getGeneralLogInfo(owner.deviceId, logMessage, LogType.Warning_Message, null, true));

    }

    @Override
    public void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] data) {

        // Notifications need data as well as both ids, since handleNotification reads its bytes.
        if (null == serviceUuid || null == characteristicUuid || null == data)
            return;

        // Cancelled upgrades drop notifications before the service check, so each dropped one is
        // logged.
        if (owner.cancelled) {
            String logMessage = "onCharacteristicChange.Task canceled";
            owner.printLogMessage(owner.getGeneralLogInfo(owner.deviceId, logMessage, LogType.Warning_Message, null, true));
            return;
        }
        if (!serviceUuid.equals(DfuUuids.DEVICE_DFU_SERVICE_UUID))
            return;
        owner.handleNotification(serviceUuid, characteristicUuid, data);
    }

    @Override
    public void onCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattOperationResult result) {

        // Unlike notifications, a write result may carry null data; the activate step treats null
        // as confirmation.
        if (null == serviceUuid || null == characteristicUuid)
            return;

        if (owner.cancelled) {
            String logMessage = "onCharacteristicWrite.Task canceled";
            owner.printLogMessage(owner.getGeneralLogInfo(owner.deviceId, logMessage, LogType.Warning_Message, null, true));
            return;
        }
        if (!serviceUuid.equals(DfuUuids.DEVICE_DFU_SERVICE_UUID))
            return;
        // A failed write ends the upgrade: the failure is reported and later events are dropped.
        if (null != result && !result.isSuccess()) {
            // Setting cancelled first makes later events return before reaching the upgrade.
            owner.cancelled = true;
            owner.setUpgradeState(LSUpgradeState.UpgradeFailure, LSErrorCode.Unknown.getCode());
            return;
        }
        owner.handleWriteResult(data, characteristicUuid);
    }

}
