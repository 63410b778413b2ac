package com.calrovia.plugin.ble.device.proto;

import java.util.UUID;

/**
 * Service and characteristic UUIDs. Short ids are on the Bluetooth base UUID; the DFU ones on
 * 0000xxxx-1212-EFDE-1523-785FEABCD123. A5 service 0xA500: write 0xA501, notify 0xA503, battery 0xFCC8
 * (one byte, percent). Device information 0x180A: system id 0x2A23, model number 0x2A24. Blood
 * Pressure 0x1810: measurement 0x2A35 (indicate).
 */
public final class DfuUuids {
    public static final UUID DEVICEINFO_SERVICE_UUID = sig(0x180A);
    public static final UUID DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID = sig(0x2A23);
    public static final UUID PEDOMETER_SERVICE_UUID_A5 = sig(0xA500);
    public static final UUID PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID = sig(0xA501);
    public static final UUID CHARACTERISTIC_UUID_ANCS_TEXT_READ = sig(0xFCC8);
    public static final UUID BLOOD_PRESSURE_SERVICE_UUID = sig(0x1810);
    public static final UUID BLOOD_PRESSURE_MEASUREMENT_UUID = sig(0x2A35);
    public static final UUID DEVICE_DFU_SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID DEVICE_DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    public static final UUID DEVICE_DFU_PACKET_UUID = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");

    private DfuUuids() { }

    private static UUID sig(int shortId) { return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", shortId)); }
}
