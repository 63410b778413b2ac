package com.calrovia.plugin.ble.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.device.proto.DfuUuids;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/** Picks the characteristics a protocol uses. */
public final class CharacteristicUtils {
    private CharacteristicUtils() { }

    /** Device information plus, for A5, the A5 and DFU services, for Standard the Blood Pressure service. */
    public static Queue<BluetoothGattCharacteristic> buildCharacteristicQueue(List<BluetoothGattService> services, LSProtocolType protocol) {
        Queue<BluetoothGattCharacteristic> queue = new LinkedList<>();
        for (BluetoothGattService s : services) {
            UUID u = s.getUuid();
            boolean used = u.equals(DfuUuids.DEVICEINFO_SERVICE_UUID)
                    || protocol == LSProtocolType.A5 && (u.equals(DfuUuids.PEDOMETER_SERVICE_UUID_A5) || u.equals(DfuUuids.DEVICE_DFU_SERVICE_UUID))
                    || protocol == LSProtocolType.Standard && u.equals(DfuUuids.BLOOD_PRESSURE_SERVICE_UUID);
            if (used && protocol != LSProtocolType.Unknown) { queue.addAll(s.getCharacteristics()); }
        }
        return queue;
    }

    public static String formatCharacteristics(Queue<BluetoothGattCharacteristic> characteristics) {
        StringBuilder s = new StringBuilder();
        for (BluetoothGattCharacteristic c : characteristics) { s.append(s.length() == 0 ? "" : ",").append(shortId(c.getUuid())); }
        return s.toString();
    }

    /** The 16-bit id, e.g. "2A23" (bits 32-47 of the UUID). */
    public static String shortId(UUID uuid) { return String.format("%04X", (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF); }
}
