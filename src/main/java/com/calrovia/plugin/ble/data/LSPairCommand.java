package com.calrovia.plugin.ble.data;

/** Pairing questions a tracker asks the app. */
public enum LSPairCommand {
    DeviceIdRequest, PairRequest
}
