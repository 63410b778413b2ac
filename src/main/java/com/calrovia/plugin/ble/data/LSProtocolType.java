package com.calrovia.plugin.ble.data;

/** Protocol family; LSDeviceInfo.getProtocolType() holds its name. */
public enum LSProtocolType {
    Standard, A5, Unknown
}
