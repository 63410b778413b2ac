package com.calrovia.plugin.ble.utils;

import java.util.Locale;

/** Serial numbers. */
public final class DataParseUtils {
    private DataParseUtils() { }

    public static String toDeviceSn(byte[] systemId) { return toDeviceSn(BleDataUtils.toDeviceId(systemId)); }

    /** The hex device id read as one number, in 15 decimal digits; null when it is not hex. */
    public static String toDeviceSn(String deviceId) {
        if (deviceId == null || deviceId.isEmpty() || deviceId.length() > 15) {
            return null;
        }
        try {
            return String.format(Locale.ROOT, "%015d", Long.parseLong(deviceId, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
