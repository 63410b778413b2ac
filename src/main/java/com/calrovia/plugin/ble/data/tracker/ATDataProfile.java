package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.utils.BleDataUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes tracker data. The first byte names the data; numbers are big-endian, utc is seconds:
 * <pre>
 * 0x51 ATDeviceInfo    firmware version (ASCII, rest)
 * 0x52 ATStepSummary   { utc u32, steps u32 } repeated
 * 0x53 ATMoodSummary   { utc u32, value u8 } repeated
 * 0x54 ATMoodBattery   battery u8 (percent)
 * 0x62 ATBurnCodeData  device type u8, battery u8, device id (6 bytes), manufacture data (rest, at least 1 byte)
 * </pre>
 */
public final class ATDataProfile {
    private ATDataProfile() { }

    /** Returns null for an unknown type or a payload of the wrong length. */
    public static ATDeviceData parseData(byte[] data, String mac) {
        if (data == null || data.length == 0) { return null; }
        int n = data.length - 1;
        ByteBuffer b = ByteBuffer.wrap(data, 1, n);
        ATDeviceData result;
        switch (data[0] & 0xFF) {
            case ATDeviceInfo.TYPE:
                result = new ATDeviceInfo(new String(data, 1, n, StandardCharsets.US_ASCII));
                break;
            case ATStepSummary.TYPE:
                if (n == 0 || n % 8 != 0) { return null; }
                List<ATStepSummary.Item> steps = new ArrayList<>();
                while (b.hasRemaining()) {
                    long utc = b.getInt() & 0xFFFFFFFFL;
                    steps.add(new ATStepSummary.Item(b.getInt(), utc));
                }
                result = new ATStepSummary(steps);
                break;
            case ATMoodSummary.TYPE:
                if (n == 0 || n % 5 != 0) { return null; }
                List<ATMoodSummary.Item> moods = new ArrayList<>();
                while (b.hasRemaining()) {
                    long utc = b.getInt() & 0xFFFFFFFFL;
                    moods.add(new ATMoodSummary.Item(b.get() & 0xFF, utc));
                }
                result = new ATMoodSummary(moods);
                break;
            case ATMoodBattery.TYPE:
                if (n != 1) { return null; }
                result = new ATMoodBattery(data[1] & 0xFF);
                break;
            case ATBurnCodeData.TYPE:
                if (n < 9) { return null; }
                ATBurnCodeData code = new ATBurnCodeData(BleDataUtils.toHex(data, 3, 9),
                        BleDataUtils.toHex(data, 9, data.length), BleDataUtils.toHex(data, 1, 2));
                code.setBattery(data[2] & 0xFF);
                result = code;
                break;
            default:
                return null;
        }
        result.setDeviceMac(mac);
        return result;
    }
}
