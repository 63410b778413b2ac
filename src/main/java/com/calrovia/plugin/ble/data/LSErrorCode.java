package com.calrovia.plugin.ble.data;

/** Error codes passed to the setting listener. */
public enum LSErrorCode {
    Unknown(1), FileFormatError(2), DeviceNotConnected(3);

    private final int code;

    LSErrorCode(int code) { this.code = code; }
    public int getCode() { return code; }
}
