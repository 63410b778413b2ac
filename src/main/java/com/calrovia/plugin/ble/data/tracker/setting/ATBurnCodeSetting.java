/*
 * Encodes a burn-code write: both hex strings are set before encodeCmdBytes, which joins the
 * command byte, the decoded id and the decoded data.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.BleDataUtils;

/** Burn-code write 0x62: device id (6 bytes) then manufacture data, both given as hex. */
public class ATBurnCodeSetting extends LSDeviceSyncSetting {
    private String deviceId, manufactureData;

    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setManufactureData(String manufactureData) { this.manufactureData = manufactureData; }

    @Override
    public int getCmd() { return 0x62; }

    @Override
    public byte[] encodeCmdBytes() {
        byte[] id = BleDataUtils.hexToBytes(deviceId);
        byte[] data = BleDataUtils.hexToBytes(manufactureData);
        // Lengths come from the decoded arrays, so id AABBCCDDEEFF with data 0102 gives 9 bytes:
        // 62 AA BB CC DD EE FF 01 02.
        byte[] out = new byte[1 + id.length + data.length];
        out[0] = 0x62;
        System.arraycopy(id, 0, out, 1, id.length);
        System.arraycopy(data, 0, out, 1 + id.length, data.length);
        return out;
    }
}
