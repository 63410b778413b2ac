package com.calrovia.plugin.ble.link.gatt;

import java.util.UUID;

/** The characteristic of a GATT operation that could not be started or got no answer. */
public class GattTimeoutInfo {
    public final UUID service, characteristic;

    public GattTimeoutInfo(UUID service, UUID characteristic) {
        this.service = service;
        this.characteristic = characteristic;
    }
}
