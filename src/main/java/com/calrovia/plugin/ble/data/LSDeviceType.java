package com.calrovia.plugin.ble.data;

/** Device category; LSDeviceInfo.getDeviceType() holds its name. */
public enum LSDeviceType {
    ActivityTracker, BloodPressureMeter, Unknown
}
